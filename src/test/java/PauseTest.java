/*
 * Checks pausing during the car chase. Key -7 toggles scene 9, where cameraX stands still.
 * menuItem opens the menu (scene 3) with -6, moves down to an item and confirms it. Items 1 and 2
 * lead to scenes 4 and 5, each left with -7 back to the menu. hideNotify freezes play in scene 25
 * until key 49, and item 3 returns to scene 2 with cameraX reset to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    static int cameraX() throws Exception {
        return Emulator.num("TileMap", "cameraX");
    }

    static void menuItem(int item, int scene) throws Exception {
        Emulator.tap(-6);
        assertEquals(3, Emulator.scene());
        for (int i = 0; i < item; i++) {
            Emulator.tap(-2);
        }
        Emulator.tap(-5);
        Emulator.awaitScene(scene);
    }

    @Test
    public void pauseMenuAndInterruptionDuringTheCarChase() throws Exception {
        Emulator.toCarChase();
        Emulator.tap(-7);
        assertEquals(9, Emulator.scene());
        int paused = cameraX();
        Thread.sleep(200);
        assertEquals(paused, cameraX());
        Emulator.tap(-7);
        assertEquals(7, Emulator.scene());
        Emulator.await("the chase to go on", () -> cameraX() > paused);

        menuItem(0, 7);
        menuItem(1, 4);
        Emulator.tap(-7);
        assertEquals(3, Emulator.scene());
        Emulator.tap(-5);
        Emulator.awaitScene(7);
        menuItem(2, 5);
        Emulator.tap(-7);
        assertEquals(3, Emulator.scene());
        Emulator.tap(-5);
        Emulator.awaitScene(7);

        Emulator.call(Emulator.canvas(), "hideNotify");
        assertEquals(25, Emulator.scene());
        int hidden = cameraX();
        Thread.sleep(200);
        assertEquals(hidden, cameraX());
        Emulator.tap(49);
        assertEquals(7, Emulator.scene());

        menuItem(3, 2);
        assertEquals(0, cameraX());
    }
}
