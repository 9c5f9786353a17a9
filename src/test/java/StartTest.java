/*
 * Boots the emulator and steps through the start-up scenes, checking that tap -7 from scene 24
 * leads to scene 0 with soundEnabled false. Tap 49 then leads to scene 20, and by scene 2 every
 * listed animation table must be loaded before the item slide-in is awaited.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosPassToTheMusicPromptThenTheTitleAndLoadingOpenTheSelectScreen() throws Exception {
        Emulator.start();
        Emulator.awaitScene(24);
        Emulator.tap(-7);
        assertEquals(0, Emulator.scene());
        assertFalse((Boolean) Emulator.get("GameCanvas", "soundEnabled"));
        Emulator.tap(49);
        assertEquals(20, Emulator.scene());
        Emulator.awaitScene(2);
        // Each table name doubles as the assertion message, so a failure reports which table is
        // null.
        for (String table : new String[] {"roleClips", "roleFrames", "role2Clips", "role2Frames", "role3Clips",
                "role3Frames", "enemy0Clips", "enemy0Frames", "bossClips", "bossFrames", "enemy3Clips", "enemy3Frames",
                "enemy4Clips", "enemy4Frames", "enemy1Clips", "enemy1Frames", "boss2Frames", "boss2Clips", "enemy6Frames",
                "enemy6Clips"}) {
            assertNotNull(table, Emulator.get("CombatScreen", table));
        }
        // Ends the test once animPhase reaches 2.
        Emulator.await("the six items to slide in", () -> Emulator.num("GameCanvas", "animPhase") == 2);
    }
}
