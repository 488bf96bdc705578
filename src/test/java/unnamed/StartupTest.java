package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Start-up, the sound question, the intro.
 */
public class StartupTest {

	@Test
	public void startReachesSoundQuestionThenIntroAndMenu() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		assertTrue(GameDriver.until(MainCanvas.SCREEN_CONFIRM, 400));
		assertEquals(MainCanvas.m_sound, MainCanvas.menuKind);
		assertEquals("Yes", MainCanvas.language[MainCanvas.yes]);
		// the sound question opens on "No", whose text is drawn in red outline
		GameDriver.frame();
		assertTrue(GameDriver.textIn(0xFF0000, 160 + 3 * MainCanvas.textFont.getHeight() / 2));
		assertFalse(GameDriver.textIn(0xFF0000, 160));
		// every track was read from its resource
		for (int i = 0; i < ZombieGame.musicData.length; i++) {
			assertEquals("MThd", new String(ZombieGame.musicData[i], 0, 4));
		}

		// a tap on the first row answers yes
		GameDriver.tap(120, 160);
		assertTrue(MainCanvas.sfxEnabled);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_INTRO, 5));
		// the title track is handed to the player
		assertNotNull(ZombieGame.player);
		GameDriver.frames(3);
		GameDriver.press(Canvas.KEY_NUM7);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_MAIN_MENU, 5));
	}
}
