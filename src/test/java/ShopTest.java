/*
 * Continues stage 3 with 800 points and walks past x 1035 into scene 23. A first purchase costs
 * 299 and a second 499; a third confirm with 2 points left changes neither upgrade nor score.
 * Leaving saves state 4, which loadGame restores. Back in play, one fire must give a volley of
 * exactly two shots whose ninth int is 5.
 */
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

public class ShopTest {

    static int score() throws Exception {
        return Emulator.num("CombatScreen", "score");
    }

    static int upgrade() throws Exception {
        return Emulator.num("Player2", "attackPhase");
    }

    @Test
    public void stageThreeExitsPastX1035IntoTheShopWhoseUpgradeChangesTheVolley() throws Exception {
        Emulator.continueStage(-7, 3, 800);
        Emulator.walkTo(1040);
        Emulator.awaitScene(23);

        Emulator.tap(-1);
        Emulator.tap(-1);
        Emulator.tap(-5);
        assertEquals(1, upgrade());
        assertEquals(501, score());
        Emulator.tap(-2);
        Emulator.tap(-5);
        assertEquals(2, upgrade());
        assertEquals(2, score());
        Emulator.tap(-2);
        Emulator.tap(-5);
        assertEquals(2, upgrade());
        assertEquals(2, score());

        Emulator.tap(-7);
        assertEquals(1, Emulator.scene());
        Object combat = Emulator.combat();
        assertEquals(4, Emulator.num(combat, "state"));
        Emulator.onEventThread(() -> {
            Emulator.set(combat, "state", (byte) 0);
            return Emulator.invoke(combat, "loadGame");
        });
        assertEquals(4, Emulator.num(combat, "state"));

        Emulator.awaitPlay();
        Emulator.await("the player to stand", () -> Emulator.player("action") == 8);
        // Slow frames, so that every shot of the volley is seen before it hits or leaves.
        Emulator.set("GameMIDlet", "frameDelay", 100);
        Vector<?> shots = (Vector<?>) Emulator.get("CombatScreen", "playerShots");
        // Shots are int arrays, so the set compares them by identity. It keeps every shot seen
        // across polls, even after a shot has left the vector.
        Set<Object> fired = Collections.newSetFromMap(new IdentityHashMap<>());
        Emulator.tap(-5);
        Emulator.await("a two-shot volley", () -> {
            Collections.addAll(fired, shots.toArray());
            return fired.size() == 2;
        });
        for (Object shot : fired) {
            assertEquals(5, ((int[]) shot)[8]);
        }
    }
}
