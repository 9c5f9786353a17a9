/*
 * Plays stage 0 from a continued save. Fire is tapped while standing until an enemy dies for 20
 * points, and enemies[3] must then turn. A jump from standing must rise more than 40 and land on
 * the same y, and a slide from a crouch must move exactly 80. Energy cut to 10 must be back at 33
 * by x 910, and x 2880 must reach scene 23.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlatformTest {

    static int player(String field) throws Exception {
        return Emulator.player(field);
    }

    @Test
    public void stageZeroWalkJumpCrouchSlideShootRefillAndExit() throws Exception {
        Emulator.continueStage(-7, 0, 0);
        Object[] enemies = (Object[]) Emulator.get(Emulator.combat(), "enemies");

        // A shot kills the first enemy ahead for 20 points.
        Emulator.await("an enemy shot dead", () -> {
            if (player("action") == 8) {
                Emulator.tap(-5);
            }
            Thread.sleep(100);
            return Emulator.num("CombatScreen", "score") == 20;
        });
        // Counting every enemy at or below zero energy makes sure the 20 points came from exactly
        // one kill.
        int dead = 0;
        for (Object enemy : enemies) {
            dead += Emulator.num(enemy, "energy") <= 0 ? 1 : 0;
        }
        assertEquals(1, dead);

        // Enemies on the platforms patrol and turn at the edges.
        Object patrol = enemies[3];
        boolean facing = (Boolean) Emulator.get(patrol, "facingLeft");
        Emulator.await("an enemy to turn", () -> (Boolean) Emulator.get(patrol, "facingLeft") != facing);

        int x = player("posX");
        Emulator.walkTo(x + 60);
        int y = player("posY");
        Emulator.await("the player to stand", () -> player("action") == 8);
        Emulator.tap(-1);
        Emulator.await("a jump", () -> player("posY") < y - 40);
        Emulator.await("the landing", () -> player("posY") == y && player("action") == 8);

        Emulator.tap(-2);
        Emulator.await("a crouch", () -> player("action") == 4);
        int crouched = player("posX");
        Emulator.tap(-2);
        Emulator.await("a slide", () -> player("action") == 33);
        Emulator.await("the slide to end", () -> player("action") == 4);
        assertEquals(crouched + 80, player("posX"));
        Emulator.tap(-1);
        Emulator.await("standing up", () -> player("action") == 8);

        Emulator.set(Emulator.player(), "energy", 10);
        Emulator.walkTo(910);
        assertEquals(33, player("energy"));

        Emulator.walkTo(2880);
        Emulator.awaitScene(23);
    }
}
