/*
 * Continues stage 10, walks to x 80 and presses up into action 40. This must reach scene 23 with
 * the stage state still 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PortalTest {

    @Test
    public void upInFrontOfStageTensPortalLeavesForTheShop() throws Exception {
        Emulator.continueStage(-7, 10, 0);
        Emulator.walkTo(80);
        Emulator.upInto(40);
        Emulator.awaitScene(23);
        assertEquals(10, Emulator.num(Emulator.combat(), "state"));
    }
}
