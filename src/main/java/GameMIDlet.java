import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Runs a loop on its own thread that counts frames and requests a canvas repaint every frameDelay
 * ms, until destroyApp ends it.
 */
public class GameMIDlet extends MIDlet implements Runnable {

	static int frameDelay = 100;
	static int frameCount = 0;
	static GameMIDlet instance;
	GameCanvas canvas = new GameCanvas();
	Thread gameThread;

	public GameMIDlet() {
		instance = this;
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		gameThread = null;
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void run() {
		while (gameThread != null) {
			try {
				++frameCount;
				// sleep is static; it pauses the calling thread, which here is always gameThread.
				gameThread.sleep(frameDelay);

				canvas.repaint();

			} catch (Exception exception) {
			}
		}
	}
}
