/*
 * Plays the car chase from a new game. The score must rise in steps of five, the boss car's dialog
 * must open, and a shell must leave the standing car at 30 energy. Then a loop steers the car into
 * the boss car's lane until play ends. Last, the record written when the chase ended is loaded
 * back and checked for its state, continue flag and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarChaseTest {

    @Test
    public void pickupsScoreAndRammingTheBossCarEndsTheChaseWithASave() throws Exception {
        Emulator.toCarChase();
        Emulator.await("a pickup", () -> Emulator.num("CombatScreen", "score") > 0);
        // Each pickup adds a multiple of 5: a score of 5 or 10 passes, 7 fails.
        assertEquals(0, Emulator.num("CombatScreen", "score") % 5);

        Emulator.await("the boss car's dialog", () -> Emulator.scene() == 10);
        assertEquals(0, Emulator.num("GameCanvas", "chapter"));
        Emulator.finishDialog();
        Object player = Emulator.player();
        Emulator.await("a shell to hit the standing car", () -> Emulator.num(player, "energy") == 30);

        // Ram the boss car: follow its lane with the car's nose just past the screen's left edge.
        short[] boss = null;
        // The spawn row whose third entry is 8 is taken as the boss car; if there are several, the
        // last one wins. Its second entry is the lane's y.
        for (short[] row : (short[][]) Emulator.get(Emulator.get(Emulator.combat(), "camera"), "spawnPoints")) {
            if (row[2] == 8) {
                boss = row;
            }
        }
        Object car = Emulator.get(Emulator.combat(), "battle");
        int held = 0;
        long end = System.currentTimeMillis() + 60000;
        while (Emulator.scene() == 7 && System.currentTimeMillis() < end) {
            int dy = boss[1] - Emulator.num(car, "posY");
            int dx = Emulator.num(car, "posX") - Emulator.num("TileMap", "cameraX");
            // The lane comes first: dy below -4 presses up (-1) and above 4 presses down (-2).
            // Only inside that band does dx steer: -4 when the car is more than 8 left of cameraX,
            // -3 when it is more than 8 right. For example, dy 2 and dx -12 give -4.
            int key = dy < -4 ? -1 : dy > 4 ? -2 : dx < -8 ? -4 : dx > 8 ? -3 : 0;
            // Keys are released and pressed only when the wanted key changes, so a held key is not
            // pressed again on every 5 ms pass; 0 means nothing is held.
            if (key != held) {
                if (held != 0) {
                    Emulator.release(held);
                }
                if (key != 0) {
                    Emulator.press(key);
                }
                held = key;
            }
            Thread.sleep(5);
        }
        Emulator.release(held);
        assertTrue(Emulator.num("TileMap", "ammo") < 0);
        Emulator.await("the boss car's last dialog", () -> Emulator.scene() == 10);
        assertEquals(2, Emulator.num("GameCanvas", "chapter"));
        Emulator.finishDialog();
        assertEquals(15, Emulator.scene());
        Emulator.awaitScene(1);

        int score = Emulator.num("CombatScreen", "score");
        Object combat = Emulator.combat();
        // The state, flag and score in memory are first overwritten with 5, 0 and 0. The
        // assertions after loadGame can then pass only if the saved record supplied each value.
        Emulator.onEventThread(() -> {
            Emulator.set(combat, "state", (byte) 5);
            Emulator.set("GameCanvas", "continueFlag", (byte) 0);
            Emulator.set("CombatScreen", "score", 0);
            return Emulator.invoke(combat, "loadGame");
        });
        assertEquals(0, Emulator.num(combat, "state"));
        assertEquals(1, Emulator.num("GameCanvas", "continueFlag"));
        assertEquals(score, Emulator.num("CombatScreen", "score"));
    }
}
