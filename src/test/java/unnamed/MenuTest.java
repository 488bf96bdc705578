/*
 * Drives the main menu with GameDriver key presses, taps and frame steps, then checks the static
 * state of MainCanvas and ZombieGame after each step. The tests cover the menu's wrap, a four-key
 * toggle, selecting a row by tap and then opening it, the scrolling of About and help, the
 * settings toggles, reset data against a save in the record store, and the exit question. Each
 * test first reaches the main menu and waits for screen changes with until. Because this state is
 * static and shared between tests, the settings test puts trialCount and purchase1Done back at its
 * end.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The main menu, About, help, settings with reset data, and exit.
 */
public class MenuTest {

	@Test
	public void menuWrapsTapsSelectAndConfirmAndCheatToggles() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		GameDriver.mainMenu();
		assertEquals(0, MainCanvas.selectedIndex);
		// KEY_NUM2 from row 0 lands on the last row, and DOWN from there wraps back to 0.
		GameDriver.press(Canvas.KEY_NUM2);
		assertEquals(MainCanvas.mainMenuItems.length - 1, MainCanvas.selectedIndex);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, MainCanvas.selectedIndex);

		int[] cheat = {Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM6};
		// Pressing 4, 6, 4, 6 in a row flips cheatActive on.
		for (int i = 0; i < cheat.length; i++) {
			GameDriver.press(cheat[i]);
		}
		assertTrue(MainCanvas.cheatActive);
		// a wrong key starts the sequence over
		GameDriver.press(Canvas.KEY_NUM4);
		GameDriver.press(Canvas.KEY_NUM3);
		// After 4 and then 3, the keys 6, 4, 6 are only three of the four, so the flag keeps its
		// value.
		GameDriver.press(Canvas.KEY_NUM6);
		GameDriver.press(Canvas.KEY_NUM4);
		GameDriver.press(Canvas.KEY_NUM6);
		assertTrue(MainCanvas.cheatActive);
		// The whole sequence a second time flips the flag back off.
		for (int i = 0; i < cheat.length; i++) {
			GameDriver.press(cheat[i]);
		}
		assertFalse(MainCanvas.cheatActive);

		// the first tap on row 2 selects it, the second opens About
		GameDriver.tap(120, 80 + 27 * 2 + 10);
		assertEquals(2, MainCanvas.selectedIndex);
		assertEquals(MainCanvas.SCREEN_MAIN_MENU, MainCanvas.screenState);
		// 80 + 27 * 2 + 10 gives y = 144, the point of the first tap, so this tap lands on the row
		// that is already selected.
		GameDriver.tap(120, 80 + 27 * 2 + 10);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_ABOUT, 5));
		int top = ZombieGame.textY;
		// Three frames take 6 off textY, so About scrolls 2 pixels a frame.
		GameDriver.frames(3);
		assertEquals(top - 6, ZombieGame.textY);
		// the right soft-key corner
		GameDriver.tap(220, 305);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_MAIN_MENU, 5));

		GameDriver.choose((byte) MainCanvas.m_help);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_INSTRUCTION, 5));
		GameDriver.frames(2);
		assertEquals(280 - 6, MainCanvas.textY);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_MAIN_MENU, 5));
	}

	@Test
	public void settingsToggleSoundAndVibrationAndResetData() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		GameDriver.mainMenu();
		// Sound is set on first, so the first FIRE is known to turn it off.
		MainCanvas.sfxEnabled = true;
		GameDriver.choose((byte) MainCanvas.m_settings);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_SETTINGS, 5));
		GameDriver.press(GameDriver.FIRE);
		assertFalse(MainCanvas.sfxEnabled);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(MainCanvas.sfxEnabled);
		// 400 is Player.STARTED, so the music player is running again after sound is turned back
		// on.
		assertEquals(400, ZombieGame.player.getState());

		GameDriver.press(GameDriver.DOWN);
		// DeviceControl prints each request, so the captured output shows the vibration that
		// turning it on makes.
		String printed = GameDriver.output(new Runnable() {
			public void run() {
				GameDriver.press(GameDriver.FIRE);
			}
		});
		assertTrue(MainCanvas.vibrationEnabled);
		assertTrue(printed, printed.indexOf("startVibra(90, 500)") >= 0);

		// a save that has reached chapter two, with the free arcade start used and a purchase,
		// while the values in memory are those of a fresh start
		ZombieGame.maxStage = 8;
		ZombieGame.money = 777;
		MainCanvas.trialCount = 1;
		MainCanvas.purchase1Done = true;
		// The save is written to the store and the memory values are then cleared, so the record
		// checks below can only pass if those values stay in the store.
		ZombieGame.saveGame();
		ZombieGame.persistSave(true);
		MainCanvas.trialCount = 0;
		MainCanvas.purchase1Done = false;

		// reset data, answered no, then yes
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_CONFIRM, 5));
		assertEquals(MainCanvas.m_del, MainCanvas.menuKind);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_SETTINGS, 5));
		// The question opens on No, so this FIRE keeps the save.
		assertEquals(8, ZombieGame.maxStage);

		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_CONFIRM, 5));
		// UP moves to Yes.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_DATA_CLEARED, 5));
		RecordStore store = RecordStore.openRecordStore("/zombie.sav", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(4, record[0]);
		assertEquals(0, record[29]);
		// the saved trial count and purchase stay
		assertEquals(1, record[26]);
		assertEquals(1, record[27]);
		GameDriver.frame();
		assertTrue(GameDriver.textIn(0xFFFFFF, 80));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_SETTINGS, 5));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_MAIN_MENU, 5));
		// later tests start from a fresh start's values
		MainCanvas.trialCount = 0;
		MainCanvas.purchase1Done = false;
	}

	@Test
	public void exitAskedAndAnswered() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		GameDriver.mainMenu();
		GameDriver.choose((byte) MainCanvas.m_exit);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_CONFIRM, 5));
		assertEquals(MainCanvas.m_sure, MainCanvas.menuKind);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_MAIN_MENU, 5));
		// FIRE on the default answer, No, goes back without asking to exit.
		assertFalse(MainCanvas.exitRequested);
		GameDriver.choose((byte) MainCanvas.m_exit);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_CONFIRM, 5));
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(MainCanvas.exitRequested);
	}
}
