/*
 * Continues a record saved with state 2 and score 123 and checks that play opens with both values
 * restored.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueLoadsTheSavedStageAndScore() throws Exception {
        Emulator.continueStage(-7, 2, 123);
        assertEquals(2, Emulator.num(Emulator.combat(), "state"));
        assertEquals(123, Emulator.num("CombatScreen", "score"));
    }
}
