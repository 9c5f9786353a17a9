/*
 * Continues stage 16 and stands at x 272. A first up grabs the ledge (action 26) and a second
 * pulls up (action 27), ending with the player standing at y 159.
 */
import org.junit.Test;

public class LedgeTest {

    @Test
    public void stageSixteensLedgeIsGrabbedHungFromAndPulledUpOn() throws Exception {
        Emulator.continueStage(-7, 16, 0);
        Emulator.walkTo(272);
        Emulator.await("the player to stand at the step", () -> Emulator.player("action") == 8);
        Emulator.tap(-1);
        Emulator.await("the hang", () -> Emulator.player("action") == 26);
        Emulator.tap(-1);
        Emulator.await("the pull-up", () -> Emulator.player("action") == 27);
        Emulator.await("the top", () -> Emulator.player("posY") == 159 && Emulator.player("action") == 8);
    }
}
