package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BWMidlet under MicroEmulator's windowless device and runs each test inside the MIDlet's
 * class loader, where the host serves the game's resources. The host-timed game loop is ended,
 * so that every frame, key and tap comes from the test.
 */
final class GameDriver {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static ClassLoader midletLoader;
	static Image screen;
	static Graphics g;

	/**
	 * Outside the MIDlet's class loader, runs the calling test method again inside it and returns
	 * true; inside, returns false so that the test goes on.
	 */
	static boolean relay(Object test) throws Throwable {
		if (test.getClass().getClassLoader().getClass().getName().endsWith("MIDletClassLoader")) {
			return false;
		}
		if (midletLoader == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "unnamed.BWMidlet"});
			midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			Method takeOver = midletLoader.loadClass(GameDriver.class.getName()).getDeclaredMethod("takeOver");
			takeOver.setAccessible(true);
			takeOver.invoke(null);
		}
		String name = new Throwable().getStackTrace()[1].getMethodName();
		Class<?> inside = midletLoader.loadClass(test.getClass().getName());
		try {
			inside.getMethod(name).invoke(inside.getDeclaredConstructor().newInstance());
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		return true;
	}

	static void takeOver() throws Exception {
		endLoop();
		// the same random draws on every run
		MainCanvas.random = new Random(7);
		screen = Image.createImage(240, 320);
		g = screen.getGraphics();
		settle();
	}

	// ends the game's own loop, MainCanvas.run; false if it has not ended within two seconds
	static boolean endLoop() throws InterruptedException {
		Thread loop = null;
		while (loop == null) {
			loop = loopThread();
		}
		// run() ends with BWMidlet.instance.destroyApp; without the instance the thread ends
		// there and the MIDlet stays alive
		BWMidlet midlet = BWMidlet.instance;
		BWMidlet.instance = null;
		loop.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
			}
		});
		for (int i = 0; i < 2000 && loop.isAlive(); i++) {
			MainCanvas.exitRequested = true;
			loop.join(1);
		}
		BWMidlet.instance = midlet;
		MainCanvas.exitRequested = false;
		MainCanvas.paused = false;
		return !loop.isAlive();
	}

	// calls the MIDlet's life cycle method as the host does, through the host's own MIDletBridge:
	// the copy that this class loader holds knows no MIDlet
	static void hostCalls(String method) throws Exception {
		ClassLoader host = ClassLoader.getSystemClassLoader();
		Object access = host.loadClass("org.microemu.MIDletBridge").getMethod("getMIDletAccess", MIDlet.class)
				.invoke(null, BWMidlet.instance);
		host.loadClass("org.microemu.MIDletAccess").getMethod(method).invoke(access);
	}

	private static Thread loopThread() {
		Thread[] threads = Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
		for (int i = 0; i < threads.length; i++) {
			StackTraceElement[] stack = threads[i].getStackTrace();
			for (int j = 0; j < stack.length; j++) {
				if (stack[j].getClassName().equals("unnamed.MainCanvas") && stack[j].getMethodName().equals("run")) {
					return threads[i];
				}
			}
		}
		return null;
	}

	// a frame of the game loop, which paints nothing while the game is paused; painted on the
	// host's event thread, as the host's own repaints are, so that no two paints overlap
	static void frame() {
		if (MainCanvas.paused) {
			return;
		}
		onHostThread(new Runnable() {
			public void run() {
				g.setClip(0, 0, 240, 320);
				BWMidlet.canvas.paint(g);
			}
		});
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	// paints frames until the screen is reached; false if it is not within max frames
	static boolean until(int state, int max) {
		for (int i = 0; i < max; i++) {
			if (MainCanvas.screenState == state && !MainCanvas.stateChanged && !MainCanvas.transitionPending) {
				return true;
			}
			frame();
		}
		return false;
	}

	static void press(int keyCode) {
		BWMidlet.canvas.keyPressed(keyCode);
		frame();
		BWMidlet.canvas.keyReleased(keyCode);
		frame();
	}

	static void tap(int x, int y) {
		BWMidlet.canvas.pointerPressed(x, y);
		frame();
		BWMidlet.canvas.pointerReleased(x, y);
		frame();
	}

	// waits until the host has carried out the screen changes asked for so far: a change takes
	// two turns of its event thread, one to show the new screen and one to notify the old
	static void settle() {
		for (int i = 0; i < 2; i++) {
			onHostThread(new Runnable() {
				public void run() {
				}
			});
		}
	}

	// runs r on the host's event thread after the events queued so far, and waits for it
	private static void onHostThread(final Runnable r) {
		final boolean[] done = new boolean[1];
		BWMidlet.display.callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					synchronized (done) {
						done[0] = true;
						done.notify();
					}
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				try {
					done.wait();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	// whether text of this colour is drawn in the middle of the line at y
	static boolean textIn(int rgb, int y) {
		for (int x = 95; x < 145; x++) {
			for (int dy = 0; dy < MainCanvas.textFont.getHeight(); dy++) {
				if (pixel(x, y + dy) == rgb) {
					return true;
				}
			}
		}
		return false;
	}

	// from start-up through the sound question, answered no, and the intro to the main menu
	static void toMainMenu() {
		if (!until(MainCanvas.SCREEN_CONFIRM, 400)) {
			throw new IllegalStateException("no sound question");
		}
		press(FIRE);
		until(MainCanvas.SCREEN_INTRO, 10);
		press(Canvas.KEY_NUM5);
		until(MainCanvas.SCREEN_MAIN_MENU, 10);
	}

	// the main menu row with this item, confirmed by keys
	static void choose(byte item) {
		while (MainCanvas.mainMenuItems[MainCanvas.selectedIndex] != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	// back to the main menu from wherever the last test left the game, with no save
	static void mainMenu() throws Exception {
		if (MainCanvas.language == null) {
			toMainMenu();
		} else {
			MainCanvas.nextState = MainCanvas.SCREEN_MAIN_MENU;
			MainCanvas.transitionPending = true;
			until(MainCanvas.SCREEN_MAIN_MENU, 5);
		}
		if (RecordStore.listRecordStores() != null) {
			RecordStore.deleteRecordStore("/zombie.sav");
		}
	}

	// what the game prints while r runs
	static String output(Runnable r) throws Exception {
		// the host's class loader turns System.out in the game's classes into its logger, which
		// writes to the real System.out
		PrintStream old = (PrintStream) System.class.getField("out").get(null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}
}
