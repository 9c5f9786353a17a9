/*
 * Walks the select screen after answering the prompt with -5, which leaves sound on. The cursor
 * wraps both ways, item 2 toggles sound and the menu music, item 3 pages through help, item 4 is
 * closed by fire, and item 5 ends the MIDlet and its game thread. DeathTest also uses menuMusic.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SelectScreenTest {

    static Player menuMusic() throws Exception {
        return ((Player[]) Emulator.get("AudioManager", "players"))[0];
    }

    static int page() throws Exception {
        return Emulator.num("GameCanvas", "sceneTick");
    }

    @Test
    public void cursorWrapsAndFireOpensSettingsHelpAboutAndQuit() throws Exception {
        Emulator.toSelectScreen(-5);
        assertTrue((Boolean) Emulator.get("GameCanvas", "soundEnabled"));
        assertEquals(Player.STARTED, menuMusic().getState());

        // Up from item 0 wraps to item 5, and down from 5 wraps back to 0. Each move must finish
        // its animation (animPhase 2) before the next key.
        Emulator.tap(-1);
        assertEquals(5, Emulator.num("GameCanvas", "selectedIndex"));
        Emulator.await("the cursor", () -> Emulator.num("GameCanvas", "animPhase") == 2);
        Emulator.tap(-2);
        assertEquals(0, Emulator.num("GameCanvas", "selectedIndex"));
        Emulator.await("the cursor", () -> Emulator.num("GameCanvas", "animPhase") == 2);

        Emulator.choose(2);
        Emulator.awaitScene(4);
        Emulator.tap(-5);
        assertFalse((Boolean) Emulator.get("GameCanvas", "soundEnabled"));
        assertNotEquals(Player.STARTED, menuMusic().getState());
        Emulator.tap(-5);
        assertTrue((Boolean) Emulator.get("GameCanvas", "soundEnabled"));
        assertEquals(Player.STARTED, menuMusic().getState());
        Emulator.tap(-7);
        assertEquals(2, Emulator.scene());

        Emulator.await("the items", () -> Emulator.num("GameCanvas", "animPhase") == 2);
        Emulator.choose(3);
        Emulator.awaitScene(5);
        // sceneTick is the page index and stops at the last of the three pages: right, right gives
        // 2, a third right stays at 2, and left returns to 1.
        Emulator.await("the help pages", () -> (Integer) Emulator.get(Emulator.canvas(), "helpPages") == 3);
        Emulator.tap(-4);
        Emulator.tap(-4);
        assertEquals(2, page());
        Emulator.tap(-4);
        assertEquals(2, page());
        Emulator.tap(-3);
        assertEquals(1, page());
        Emulator.tap(-6);
        assertEquals(2, Emulator.scene());

        Emulator.await("the items", () -> Emulator.num("GameCanvas", "animPhase") == 2);
        Emulator.choose(4);
        Emulator.awaitScene(6);
        Emulator.tap(-5);
        assertEquals(2, Emulator.scene());

        Emulator.await("the items", () -> Emulator.num("GameCanvas", "animPhase") == 2);
        // The thread is read while the game still runs, so that it can still be checked after
        // quitting.
        Thread gameThread = (Thread) Emulator.get(Emulator.midlet, "gameThread");
        Emulator.choose(5);
        Emulator.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        Emulator.await("the game thread to end", () -> !gameThread.isAlive());
    }
}
