package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Story start, the stage map, story rounds and the save.
 */
public class StoryTest {

	// plays until the round ends, striking every zombie that stands up, by key or by tapping its
	// grave; false on a timeout
	static boolean playRound(boolean strike, boolean tap) {
		for (int i = 0; i < 8000; i++) {
			if (MainCanvas.screenState != MainCanvas.SCREEN_INGAME) {
				return true;
			}
			int slot = strike && !ZombieGame.swinging ? standing(ZombieGame.zombieSprite) : -1;
			if (slot >= 0 && tap) {
				GameDriver.tap(ZombieGame.spawnPoints[slot][0], ZombieGame.spawnPoints[slot][1] - 20);
			} else if (slot >= 0) {
				GameDriver.press(Canvas.KEY_NUM1 + slot);
			} else {
				GameDriver.frame();
			}
		}
		return false;
	}

	// the grave of a figure of this sprite that stands up, or -1
	static int standing(BSprite sprite) {
		for (int i = 0; ZombieGame.enemies != null && i < 9; i++) {
			Actor a = ZombieGame.enemies[i];
			if (a != null && a.active != 0 && a.state == Actor.UP && a.sprite == sprite) {
				return a.slot;
			}
		}
		return -1;
	}

	// from the main menu through loading (and the first chapter's intro) to the stage map
	static void startStory() {
		GameDriver.choose((byte) MainCanvas.m_story);
		assertTrue(GameDriver.until(22, 10));
		// the tip is drawn in white on the black loading screen
		GameDriver.frame();
		assertTrue(GameDriver.textIn(0xFFFFFF, 180));
		for (int i = 0; i < 40 && MainCanvas.screenState == 22; i++) {
			GameDriver.frame();
		}
		if (ZombieGame.maxStage == 4) {
			assertTrue(GameDriver.until(23, 5));
			GameDriver.press(GameDriver.SOFT_LEFT);
		}
		assertTrue(GameDriver.until(26, 40));
		while (ZombieGame.mapScrolling) {
			GameDriver.frame();
		}
	}

	// from the weapon select into the round, past the tutorials
	static void enterRound() {
		assertTrue(GameDriver.until(29, 40));
		if ((ZombieGame.tutorialFlags & 0x10) == 0) {
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.frames(45);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_INGAME, 5));
		for (int i = 0; i < 3; i++) {
			GameDriver.press(GameDriver.FIRE);
		}
	}

	// a save that has reached maxStage, loaded by the next story start at stage
	static void saveAt(int maxStage, int stage, boolean chapterCleared) throws Exception {
		GameDriver.mainMenu();
		ZombieGame.maxStage = maxStage;
		ZombieGame.stage = stage;
		ZombieGame.chapterCleared = chapterCleared;
		ZombieGame.tutorialFlags = 0x7F;
		ZombieGame.saveGame();
		ZombieGame.persistSave(true);
	}

	// from a saved game straight into the round of its stage
	static void roundAt(int maxStage, int stage, boolean chapterCleared) throws Exception {
		saveAt(maxStage, stage, chapterCleared);
		startStory();
		GameDriver.press(GameDriver.FIRE);
		enterRound();
	}

	// from the results screen through the result text back to the map
	static void throughResults(int resultText) {
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertTrue(GameDriver.until(28, 5));
		assertEquals(resultText, ZombieGame.resultText);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(26, 5));
	}

	@Test
	public void storyRoundWonAddsScoreToMoneyAndTheSaveSurvives() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		GameDriver.mainMenu();
		startStory();
		assertEquals(4, ZombieGame.maxStage);
		assertEquals(1, ZombieGame.stage);
		assertEquals(0, ZombieGame.money);
		// the map's first-visit tutorial holds the map until confirmed
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, ZombieGame.stage);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(1, ZombieGame.tutorialFlags & 1);
		// a tap in the middle column confirms
		GameDriver.tap(120, 100);
		enterRound();
		assertTrue(playRound(true, true));
		assertTrue(GameDriver.until(24, 5));
		assertEquals(2, ZombieGame.roundActor.state);
		int score = ZombieGame.score;
		assertTrue(score > 0);
		throughResults(112);
		assertEquals(score, ZombieGame.money);
		// the map moves on to the next stage
		GameDriver.frames(12);
		assertEquals(2, ZombieGame.stage);
		// the left column moves back while held
		BWMidlet.canvas.pointerPressed(30, 100);
		GameDriver.frames(12);
		BWMidlet.canvas.pointerReleased(30, 100);
		GameDriver.frame();
		assertEquals(1, ZombieGame.stage);

		// soft-right leaves for the main menu; the save brings the money back after a restart
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_MAIN_MENU, 5));
		RecordStore store = RecordStore.openRecordStore("/zombie.sav", false);
		assertEquals(31, store.getRecordSize(1));
		store.closeRecordStore();
		ZombieGame.money = 0;
		ZombieGame.maxStage = 0;
		ZombieGame.tutorialFlags = 0;
		startStory();
		assertEquals(score, ZombieGame.money);
		assertEquals(4, ZombieGame.maxStage);
		assertEquals(1, ZombieGame.tutorialFlags & 1);
	}

	@Test
	public void strikingTheOtherFigureBreaksTheComboAndTimeRunsOut() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		ZombieGame.unlockFlags = 0xB;
		ZombieGame.selectedWeapon = 0;
		saveAt(4, 2, true);
		startStory();
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(29, 5));
		// the weapon select cycles the unlocked weapons 0, 1 and 3, each switch after the fade
		GameDriver.frames(25);
		GameDriver.tap(220, 100);
		assertEquals(1, ZombieGame.selectedWeapon);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, ZombieGame.selectedWeapon);
		GameDriver.frames(40);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(3, ZombieGame.selectedWeapon);
		GameDriver.frames(40);
		GameDriver.press(Canvas.KEY_NUM6);
		assertEquals(0, ZombieGame.selectedWeapon);
		GameDriver.frames(40);
		GameDriver.tap(20, 100);
		assertEquals(3, ZombieGame.selectedWeapon);
		enterRound();
		assertEquals(3, ZombieGame.weapon.state);
		int zombie = -1;
		while (zombie < 0) {
			GameDriver.frame();
			zombie = standing(ZombieGame.zombieSprite);
		}
		GameDriver.press(Canvas.KEY_NUM1 + zombie);
		assertEquals(1, ZombieGame.combo);
		int other = -1;
		while (other < 0 || ZombieGame.swinging) {
			GameDriver.frame();
			other = standing(ZombieGame.npcSprite);
		}
		int hits = ZombieGame.hits;
		GameDriver.press(Canvas.KEY_NUM1 + other);
		assertEquals(0, ZombieGame.combo);
		assertEquals(hits, ZombieGame.hits);

		// no more strikes: the timer runs out and the round is lost
		assertTrue(playRound(false, false));
		assertEquals(1, ZombieGame.roundActor.state);
		assertTrue(ZombieGame.timer < 0);
		throughResults(123);
		GameDriver.frames(12);
		assertEquals(2, ZombieGame.stage);
	}
}
