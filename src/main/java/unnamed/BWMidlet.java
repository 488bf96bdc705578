package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: shows the game canvas and runs its loop.
 */
public class BWMidlet extends MIDlet {

	public static BWMidlet instance;
	public static Display display;
	public static MainCanvas canvas;

	protected void startApp() {
		// startApp runs again after a pause: the game resumes, and is set up only once
		if (canvas != null) {
			MainCanvas.resumeGame();
			return;
		}
		instance = this;
		display = Display.getDisplay(this);
		canvas = new MainCanvas();
		display.setCurrent(canvas);
		canvas.startLoop();
	}

	protected void pauseApp() {
		MainCanvas.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
