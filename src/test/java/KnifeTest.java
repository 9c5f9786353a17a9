import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class KnifeTest {

    static int gap(Object enemy) throws Exception {
        return Emulator.player("posX") - Emulator.num(enemy, "posX");
    }

    /** Holds right until the player's x is at least the given gap past the enemy's, then lets go. */
    static void walkInto(Object enemy, int gap) throws Exception {
        Emulator.press(-4);
        Emulator.await("the enemy", () -> gap(enemy) >= gap);
        Emulator.release(-4);
    }

    @Test
    public void theKnifeKillsAnEnemyAndAnEnemysBlowCostsEnergy() throws Exception {
        Emulator.continueStage(-7, 0, 0);
        Object[] enemies = (Object[]) Emulator.get(Emulator.combat(), "enemies");

        // Fire inside the first enemy's back: the knife (35), never a shot (32), kills it.
        walkInto(enemies[0], -4);
        Set<Integer> actions = new HashSet<>();
        Emulator.await("the knife to kill", () -> {
            actions.add(Emulator.player("action"));
            if (Emulator.player("action") == 8) {
                Emulator.tap(-5);
            }
            return Emulator.num("CombatScreen", "score") == 20;
        });
        assertTrue(actions.contains(35));
        assertFalse(actions.contains(32));
        assertEquals(0, Emulator.num(enemies[0], "energy"));

        // Stopped just past the next enemy, in front of it: its swing takes its damage off.
        walkInto(enemies[1], 2);
        Emulator.await("the blow", () -> Emulator.player("energy") < 33);
        assertEquals(35, Emulator.num(enemies[1], "action"));
        assertEquals(33 - Emulator.num(enemies[1], "damage"), Emulator.player("energy"));
    }
}
