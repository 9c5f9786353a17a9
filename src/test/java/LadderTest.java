import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LadderTest {

    static int y() throws Exception {
        return Emulator.player("posY");
    }

    @Test
    public void stageSeventeensLadderIsClimbedUpAndDown() throws Exception {
        Emulator.continueStage(-7, 17, 0);
        // The shooter on the ledge beside the ladder is struck down first: a shot knocks the
        // player off the ladder.
        Object[] enemies = (Object[]) Emulator.get(Emulator.combat(), "enemies");
        Emulator.set(enemies[enemies.length - 1], "energy", 0);
        // The step below the ladder: jump onto it from the floor, clear of the platform above.
        Emulator.await("the step", () -> {
            if (y() == 351 && Emulator.player("action") == 8) {
                Emulator.walkTo(1780);
                Emulator.await("the player to stand", () -> Emulator.player("action") == 8);
                Emulator.tap(-1);
            }
            Thread.sleep(50);
            return y() == 303 && Emulator.player("action") == 8;
        });
        Emulator.walkTo(1942);
        Emulator.await("the player to stand", () -> Emulator.player("action") == 8);
        Emulator.press(-1);
        Emulator.await("the climb", () -> Emulator.player("action") == 20);
        Emulator.await("the top", () -> y() == 111 && Emulator.player("action") == 8);
        Emulator.release(-1);

        Emulator.tap(-2);
        Emulator.await("a crouch", () -> Emulator.player("action") == 4);
        Emulator.tap(-2);
        Emulator.await("the ladder", () -> Emulator.player("action") == 20);
        // Down is a climb, not a fall: action 20 holds while y grows, until the player stands at
        // the foot.
        Emulator.press(-2);
        int[] last = {y()};
        Emulator.await("the bottom", () -> {
            int action = Emulator.player("action");
            int now = y();
            assertTrue("action " + action + " at y " + now, action == 20 || action == 8 && now == 303);
            assertTrue(now >= last[0]);
            last[0] = now;
            return action == 8;
        });
        Emulator.release(-2);
    }
}
