package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The pause menu, and the quit-to-menu question.
 */
public class PauseTest {

	@Test
	public void softLeftPausesAndQuitYesReturnsToMenu() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		StoryTest.roundAt(4, 1, true);
		GameDriver.frames(40);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_OPTION_MENU, 5));
		// continue goes on with the round where it was
		int timer = ZombieGame.timer;
		GameDriver.press(GameDriver.FIRE);
		assertEquals(MainCanvas.SCREEN_INGAME, MainCanvas.screenState);
		assertEquals(timer - 1, ZombieGame.timer);

		// About from the pause menu returns to it
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_OPTION_MENU, 5));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_ABOUT, 5));
		GameDriver.frame();
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_OPTION_MENU, 5));

		// quit, answered yes
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_CONFIRM, 5));
		assertEquals(MainCanvas.m_quitToMenu, MainCanvas.menuKind);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_MAIN_MENU, 5));
		assertNull(ZombieGame.bgSprite);
		assertNull(ZombieGame.weapon);
	}

	@Test
	public void hostHidingTheCanvasPausesTheRound() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		StoryTest.roundAt(4, 1, true);
		BWMidlet.canvas.hideNotify();
		assertTrue(MainCanvas.paused);
		BWMidlet.canvas.showNotify();
		assertTrue(GameDriver.until(MainCanvas.SCREEN_OPTION_MENU, 5));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(MainCanvas.SCREEN_INGAME, MainCanvas.screenState);
		// the host's pause and start for the MIDlet, as a minimized and restored window sends them
		GameDriver.hostCalls("pauseApp");
		assertTrue(MainCanvas.paused);
		GameDriver.hostCalls("startApp");
		assertTrue(GameDriver.until(MainCanvas.SCREEN_OPTION_MENU, 5));
		// the last row exits
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_CONFIRM, 5));
		assertEquals(MainCanvas.m_sure, MainCanvas.menuKind);
	}

	@Test
	public void gameLoopGoesOnAfterTheHostHidesAndShowsTheCanvas() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		GameDriver.mainMenu();
		int frames = MainCanvas.frameCount;
		// the game's own loop runs while another screen hides the canvas for two seconds
		BWMidlet.canvas.startLoop();
		BWMidlet.display.setCurrent(new Form("other"));
		GameDriver.settle();
		assertTrue(MainCanvas.paused);
		Thread.sleep(2000);
		BWMidlet.display.setCurrent(BWMidlet.canvas);
		GameDriver.settle();
		int shown = MainCanvas.frameCount;
		for (int i = 0; i < 500 && MainCanvas.frameCount < shown + 5; i++) {
			Thread.sleep(10);
		}
		boolean resumed = MainCanvas.frameCount >= shown + 5;
		boolean ended = GameDriver.endLoop();
		// later tests paint their own frames from the same count
		MainCanvas.frameCount = frames;
		assertTrue(resumed);
		assertTrue(ended);
	}
}
