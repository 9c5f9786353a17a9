/*
 * On stage 7 the player moves right with no key held, so the test only waits for x to gain 50. A
 * jump must rise over 20 and land on the same y. Fire is tapped every 50 ms until playerShots
 * holds a shot, and the stage ends through scene 15 into scene 23 with state 8.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class RunnerTest {

    @Test
    public void theRunnerRunsByItselfJumpsShootsAndReachesTheEdge() throws Exception {
        Emulator.continueStage(-7, 7, 0);
        int x = Emulator.player("posX");
        Emulator.await("the runner to run", () -> Emulator.player("posX") > x + 50);
        int y = Emulator.player("posY");
        Emulator.tap(-1);
        Emulator.await("a jump", () -> Emulator.player("posY") < y - 20);
        Emulator.await("the landing", () -> Emulator.player("posY") == y);
        Vector<?> shots = (Vector<?>) Emulator.get("CombatScreen", "playerShots");
        Emulator.await("a shot", () -> {
            Emulator.tap(-5);
            Thread.sleep(50);
            return !shots.isEmpty();
        });
        Emulator.awaitScene(15);
        Emulator.awaitScene(23);
        assertEquals(8, Emulator.num(Emulator.combat(), "state"));
    }
}
