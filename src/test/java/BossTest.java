/*
 * Drives the stage 18 boss fight from a continued save. The boss is taken from the combat screen's
 * enemy array before play goes on, so the same object can be watched through its dialog, its moves
 * and its fall. Chapter 7 at the first dialog and chapter 8 at the second tell them apart.
 */
import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class BossTest {

    @Test
    public void theBossFightsDiesAndItsPortalLeadsToTheCredits() throws Exception {
        Emulator.continueStage(-7, 18, 0);
        Object boss = ((Object[]) Emulator.get(Emulator.combat(), "enemies"))[0];
        Emulator.walkTo(210);
        Emulator.await("the boss's dialog", () -> Emulator.scene() == 10);
        assertEquals(7, Emulator.num("GameCanvas", "chapter"));
        Emulator.finishDialog();

        // Vanish (39), reappear (41), knife (35) and shoot (32).
        Set<Integer> seen = new HashSet<>();
        Emulator.await("the boss's moves", () -> {
            seen.add(Emulator.num(boss, "action"));
            return seen.contains(39) && seen.contains(41) && seen.contains(35) && seen.contains(32);
        });

        // Energy 2 keeps the fight short. Fire is tapped only while the player stands in play
        // (action 8), and the wait ends when the second dialog opens.
        Emulator.set(boss, "energy", 2);
        Emulator.await("the boss's death", () -> {
            if (Emulator.scene() == 7 && Emulator.player("action") == 8) {
                Emulator.tap(-5);
            }
            Thread.sleep(50);
            return Emulator.scene() == 10;
        });
        assertEquals(8, Emulator.num("GameCanvas", "chapter"));
        Emulator.finishDialog();
        Emulator.await("the boss to fall", () -> Emulator.num(boss, "action") == 47);
        Emulator.walkTo(380);
        // Up into action 40 at the portal must pass through scene 18 before scene 2, the select
        // screen.
        Emulator.upInto(40);
        Emulator.awaitScene(18);
        Emulator.awaitScene(2);
    }
}
