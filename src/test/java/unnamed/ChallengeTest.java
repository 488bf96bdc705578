package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Challenges and the final win.
 */
public class ChallengeTest {

	// strikes the zombies, with ammo kept by the cheat, until a dropped item wins the round
	static void winChallenge() {
		MainCanvas.cheatActive = true;
		assertTrue(ZombieGame.challengeMode);
		assertTrue(StoryTest.playRound(true, false));
		MainCanvas.cheatActive = false;
		assertEquals(2, ZombieGame.roundActor.state);
	}

	@Test
	public void challengeRunsOutOfAmmoThenAWinUnlocksTheNextChapter() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		StoryTest.saveAt(4, 4, true);
		StoryTest.startStory();
		// confirming the challenge plays the chapter's announcement first
		GameDriver.press(GameDriver.FIRE);
		assertTrue(ZombieGame.announcing);
		StoryTest.enterRound();
		assertEquals(GameData.weaponAmmo[0], ZombieGame.ammo);
		// swings at an empty grave spend the ammo
		for (int i = 0; i < 100 && MainCanvas.screenState == MainCanvas.SCREEN_INGAME; i++) {
			if (!ZombieGame.holeOccupied[4] && !ZombieGame.swinging) {
				GameDriver.press(Canvas.KEY_NUM5);
			} else {
				GameDriver.frame();
			}
		}
		assertEquals(24, MainCanvas.screenState);
		assertEquals(3, ZombieGame.roundActor.state);
		StoryTest.throughResults(141);
		assertEquals(4, ZombieGame.maxStage);

		// played again, without the announcement, and won by a dropped item
		GameDriver.press(GameDriver.FIRE);
		StoryTest.enterRound();
		winChallenge();
		StoryTest.throughResults(142);
		GameDriver.frames(40);
		assertEquals(8, ZombieGame.maxStage);
		assertEquals(5, ZombieGame.stage);
		RecordStore store = RecordStore.openRecordStore("/zombie.sav", false);
		assertEquals(8, store.getRecord(1)[0]);
		store.closeRecordStore();
	}

	@Test
	public void finalWinGivesTheLastWeapon() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		StoryTest.roundAt(20, 20, false);
		winChallenge();
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertTrue(GameDriver.until(25, 5));
		for (int page = 0; page < 5; page++) {
			GameDriver.press(GameDriver.FIRE);
		}
		assertTrue(GameDriver.until(MainCanvas.SCREEN_MAIN_MENU, 5));
		assertEquals(13, ZombieGame.selectedWeapon);
		assertTrue((ZombieGame.unlockFlags & 0x2000) != 0);
		RecordStore store = RecordStore.openRecordStore("/zombie.sav", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(13, record[2]);
		assertEquals(0x20, record[22]);
	}
}
