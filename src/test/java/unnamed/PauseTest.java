package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 15: the pause menu, and the quit-to-menu question.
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
		assertTrue(GameDriver.until(MainCanvas.SCREEN_LOADING, 5));
		assertEquals(MainCanvas.SCREEN_MAIN_MENU_OPTION, MainCanvas.menuKind);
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
		// the last row exits
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_LOADING, 5));
		assertEquals(MainCanvas.m_sure, MainCanvas.menuKind);
	}
}
