import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosPassToTheMusicPromptAndTheRightSoftKeyLeavesSoundOffForTheTitle() throws Exception {
        Emulator.start();
        Emulator.awaitScene(24);
        Emulator.tap(-7);
        assertEquals(0, Emulator.scene());
        assertFalse((Boolean) Emulator.get("GameCanvas", "soundEnabled"));
    }
}
