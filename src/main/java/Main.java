/*
 * Runs the MIDlet lifecycle and owns the shared statics the rest of the program reads: the app
 * instance, the Game canvas and two random generators. The first startApp builds these and starts
 * a thread that runs the game loop; later startApp calls only clear key state. When the loop ends,
 * whether it returns or throws, the thread destroys the app. showError is the common error path
 * for every class and blocks its caller.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Main extends MIDlet implements Runnable {

	public static Main app;
	private Thread gameThread;
	public static Game canvas;
	public static String versionText = "\n\nVer: ";
	public static String versionLabel = "\n\nVERS.: ";
	public static Random random;
	public static Random secondaryRandom;

	public final void startApp() throws MIDletStateChangeException {
		if (app == null) {
			app = this;
			versionText = new StringBuffer().append(versionText).append(getAppProperty("MIDlet-Version")).toString();
			versionLabel = new StringBuffer().append(versionLabel).append(getAppProperty("MIDlet-Version")).toString();
			getAppProperty("MORE_GAMES_URL");
			random = new Random();
			secondaryRandom = new Random();
			canvas = new Game();
			gameThread = new Thread(this);
			gameThread.start();
			gameThread.setPriority(Thread.NORM_PRIORITY);
		} else {
			// A later startApp call comes after a pause, so pressed and held keys are cleared and
			// no key stays down across the pause.
			TextRenderer.keysPressed = 0;
			TextRenderer.keysDown = 0;
			TextRenderer.resetKeys();
		}
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		app = null;
		gameThread = null;
		random = null;
		secondaryRandom = null;
		canvas = null;
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public final void pauseApp() {
		Game.pauseGame();
	}

	public final void run() {
		try {
			if (canvas != null) {
				// The main generator gets a fixed seed, so its sequence is the same on every
				// launch; secondaryRandom keeps its default seed.
				random.setSeed(1234);
				Display.getDisplay(this).setCurrent(canvas);
				Game.initialize();
				canvas.runLoop();
			}
		} catch (Exception e) {
			showError(new StringBuffer().append("Main.run(): ").append(e).toString());
		}
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
		}
	}

	public static String extraErrorInfo = null;

	public static void showError(String message) {
		if (extraErrorInfo != null) {
			message = new StringBuffer().append(message).append(" (").append(extraErrorInfo).append(")").toString();
		}
		Alert alert = new Alert("Error", message, null, AlertType.ERROR);
		Display.getDisplay(app).setCurrent(alert);
		try {
			// Blocks the calling thread for five seconds so the alert stays on screen before the
			// caller continues, for example before run() destroys the app.
			Thread.sleep(5000);
		} catch (Exception e) {
		}
	}
}
