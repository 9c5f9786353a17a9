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
        for (String table : new String[] {"introTiles", "stageTilesA", "stageTilesB", "stageTilesC", "stageTilesD",
                "stageTilesE", "stageTilesF", "stageTilesG", "stageTilesH", "stageTilesI", "stageTilesJ", "stageTilesK",
                "stageTilesL", "stageTilesM", "stageTilesN", "stageTilesO", "stageTilesP", "stageTilesQ", "stageTilesR",
                "stageTilesS"}) {
            assertNotNull(table, Emulator.get("CombatScreen", table));
        }
        Emulator.await("the six items to slide in", () -> Emulator.num("GameCanvas", "animPhase") == 2);
    }
}
