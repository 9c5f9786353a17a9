/*
 * Lets the player die twice on stage 13. The first death is continued with fire, which restarts
 * stage 13 at energy 33. The second is left with key -7 for the select screen, where the menu
 * music must not be playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class DeathTest {

    static void awaitDeath() throws Exception {
        // Either scene 15 or scene 8 ends this wait, but scene 8, the offer, is always awaited
        // after energy is checked at 0.
        Emulator.await("the player to be shot dead", () -> Emulator.scene() == 15 || Emulator.scene() == 8);
        assertEquals(0, Emulator.player("energy"));
        Emulator.awaitScene(8);
    }

    @Test
    public void deathOffersToContinueTheStageOrReturnToTheSelectScreen() throws Exception {
        Emulator.continueStage(-7, 13, 0);
        awaitDeath();
        Emulator.tap(-5);
        assertEquals(1, Emulator.scene());
        Emulator.awaitPlay();
        assertEquals(13, Emulator.num(Emulator.combat(), "state"));
        assertEquals(33, Emulator.player("energy"));
        awaitDeath();
        Emulator.tap(-7);
        assertEquals(2, Emulator.scene());
        assertNotEquals(Player.STARTED, SelectScreenTest.menuMusic().getState());
    }
}
