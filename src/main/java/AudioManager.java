/*
 * Loads a fixed set of sounds as media players and starts, stops or releases them by index. The
 * constructor fills the shared static players array, realizing and prefetching each player, and
 * must run before play or stop2. stopAll and closeAll skip any slot whose player failed to load.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class AudioManager {

	/**
	 * soundFiles and mimeTypes are parallel arrays, and their index is the id passed to play and
	 * stop2.
	 */
	static String[] soundFiles = { "menu.mid", "gun.wav", "boom.mid",
			"knife.wav" };
	static String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/midi",
			"audio/x-wav" };
	private static Player[] players = new Player[soundFiles.length];

	public AudioManager() {
		for (int i = 0; i < players.length; i++) {
			System.out.println("i:" + i);
			InputStream input = getClass().getResourceAsStream(
					"/sound/" + soundFiles[i]);
			try {
				players[i] = Manager.createPlayer(input, mimeTypes[i]);
				players[i].realize();
				players[i].prefetch();
				// Index 0 repeats indefinitely (-1) and index 1 plays once; the other players keep
				// the default loop count.
				if (i == 0) {
					players[i].setLoopCount(-1);
				} else if (i == 1) {
					players[i].setLoopCount(1);
				}
			} catch (Exception error) {
				error.printStackTrace();
				// A stream that no player took is closed here.
				if (players[i] == null && input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	static int lastPlayed = 0;

	/**
	 * Every exception is swallowed, including a bad id or a player that failed to load, so a
	 * missing sound stays silent.
	 */
	public static void play(int id) {
		try {
			players[id].start();
		} catch (MediaException me) {
		} catch (Exception e) {
		}
	}

	static int lastStopped = 0;

	/**
	 * Only MediaException is caught here, so a null player or an out-of-range id still throws.
	 */
	public final static void stop2(int id) {
		try {
			players[id].stop();
		} catch (javax.microedition.media.MediaException mex) {
		}
	}

	public final static void stopAll() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null) {
					players[i].stop();
				}
			} catch (javax.microedition.media.MediaException mex) {
			}
		}
	}

	public final static void closeAll() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
			}
		}
	}

}
