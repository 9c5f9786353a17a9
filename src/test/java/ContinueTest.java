import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueLoadsTheSavedStageAndScore() throws Exception {
        Emulator.toSelectScreen(-7);
        Object combat = Emulator.combat();
        Emulator.onEventThread(() -> {
            Emulator.set(combat, "state", (byte) 2);
            Emulator.set("CombatScreen", "score", 123);
            Emulator.invoke(combat, "saveGame");
            Emulator.set(combat, "state", (byte) 0);
            return Emulator.set("CombatScreen", "score", 0);
        });
        Emulator.choose(1);
        Emulator.awaitScene(1);
        assertEquals(2, Emulator.num(combat, "state"));
        assertEquals(123, Emulator.num("CombatScreen", "score"));
        Emulator.awaitScene(14);
    }
}
