import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundTest {

    @Test
    public void knifeAndBoomPlayWithSoundOn() throws Exception {
        Emulator.continueStage(-5, 1, 0);
        Player[] players = (Player[]) Emulator.get("AudioManager", "players");
        Set<Integer> played = Collections.synchronizedSet(new HashSet<>());
        for (int i = 1; i < players.length; i++) {
            int id = i;
            players[i].addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player player, String event, Object data) {
                    if (PlayerListener.END_OF_MEDIA.equals(event)) {
                        played.add(id);
                    }
                }
            });
        }
        // The gun is left out: MicroEmulator's WAV player starts its clip at setLoopCount, when
        // AudioManager is built, and never rewinds it, so a shot's start() has nothing left to play.

        // The knife, next to the first enemy.
        Object combat = Emulator.combat();
        Emulator.press(-4);
        Emulator.await("an enemy within reach", () -> (Boolean) Emulator.invoke(combat, "isEnemyNear"));
        Emulator.release(-4);
        Emulator.await("the knife", () -> {
            if (Emulator.player("action") == 8) {
                Emulator.tap(-5);
            }
            Thread.sleep(50);
            return played.contains(3);
        });

        // The boom of a trap on the floor ahead.
        Emulator.walkTo(420);
        Emulator.await("the boom", () -> played.contains(2));
    }
}
