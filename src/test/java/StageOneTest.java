/*
 * Drives the emulated game from a resumed stage through a mover ride, a dialog, a ride carried on
 * the bar and two scene changes, asserting player, chapter and scene values along the way. Each
 * await polls its condition until it holds, so every later step starts only once the earlier state
 * has been reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageOneTest {

    @Test
    public void moverRideBarDialogRideOffTheMapShopAndCutscene() throws Exception {
        Emulator.continueStage(-7, 1, 0);
        // Jump into the second mover from the floor below it and ride it down to the lower floor.
        Emulator.walkTo(2140);
        Emulator.await("the player to stand", () -> Emulator.player("action") == 8);
        // Confirms the walk stopped at or left of x 2175 before the tap.
        assertTrue(Emulator.player("posX") <= 2175);
        Emulator.tap(-1);
        Emulator.await("the mover ride", () -> Emulator.player("action") == 44);
        Emulator.await("the bar's dialog", () -> Emulator.scene() == 10);
        assertEquals(3, Emulator.num("GameCanvas", "chapter"));
        assertEquals(687, Emulator.player("posY"));

        Emulator.finishDialog();
        int[] bar = (int[]) Emulator.get("CombatScreen", "bossState");
        // The lambda rereads bar[0] on each poll while barX keeps the starting value, so the wait
        // ends only once bar[0] has grown past it.
        int barX = bar[0];
        Emulator.await("the bar to carry the player", () -> bar[0] > barX && Emulator.player("action") == 46);
        Emulator.awaitScene(23);
        Emulator.tap(-7);
        // Scene 22 is checked right after the tap, with no wait.
        assertEquals(22, Emulator.scene());
        Emulator.awaitScene(1);
        assertEquals(3, Emulator.num(Emulator.combat(), "state"));
    }
}
