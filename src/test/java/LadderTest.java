import org.junit.Test;

public class LadderTest {

    static int y() throws Exception {
        return Emulator.player("posY");
    }

    @Test
    public void stageSeventeensLadderIsClimbedUpAndDown() throws Exception {
        Emulator.continueStage(-7, 17, 0);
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
        Emulator.press(-2);
        Emulator.await("the bottom", () -> y() == 303 && Emulator.player("action") == 8);
        Emulator.release(-2);
    }
}
