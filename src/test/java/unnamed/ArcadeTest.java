/*
 * Plays arcade starts from the main menu through the game's own key handling. The first test
 * follows trialCount and byte 26 of the saved record across a first start, a second start that
 * shows a Form and pauses the game, and a paid answer; the second plays arcade waves to the end
 * and checks the top high score.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.bw.pay.common.h;

/**
 * The arcade trial and an arcade game.
 */
public class ArcadeTest {

	// the Back command of the billing stand-in's screen
	static void payBack() throws Exception {
		// The field is read reflectively and its value is called as the CommandListener of the
		// Form on show, as the host would on a command.
		Field pending = h.class.getDeclaredField("pending");
		pending.setAccessible(true);
		((CommandListener) pending.get(null)).commandAction(null, BWMidlet.display.getCurrent());
	}

	@Test
	public void firstArcadeStartIsFreeAndCountedSecondAsksToPay() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		GameDriver.mainMenu();
		GameDriver.choose((byte) MainCanvas.m_arcade);
		assertTrue(GameDriver.until(22, 10));
		assertEquals(1, MainCanvas.trialCount);
		RecordStore store = RecordStore.openRecordStore("/zombie.sav", false);
		assertEquals(1, store.getRecord(1)[26]);
		store.closeRecordStore();

		GameDriver.mainMenu();
		GameDriver.choose((byte) MainCanvas.m_arcade);
		// The host's event thread shows the Form, so settle waits for it before the checks.
		GameDriver.frames(2);
		GameDriver.settle();
		assertTrue(MainCanvas.paused);
		Displayable shown = BWMidlet.display.getCurrent();
		assertTrue(shown instanceof Form);
		assertEquals(MainCanvas.SCREEN_INITSTAGE, MainCanvas.screenState);
		payBack();
		GameDriver.settle();
		assertSame(BWMidlet.canvas, BWMidlet.display.getCurrent());
		assertTrue(GameDriver.until(MainCanvas.SCREEN_MAIN_MENU, 5));
		assertEquals(1, MainCanvas.trialCount);

		// a test's own paid answer unlocks arcade for good
		GameDriver.choose((byte) MainCanvas.m_arcade);
		GameDriver.frames(2);
		GameDriver.settle();
		h.answerPaidForTest();
		GameDriver.settle();
		assertTrue(GameDriver.until(22, 5));
		assertEquals(100, MainCanvas.trialCount);
		assertEquals(100, ZombieGame.saveBuffer[26]);
	}

	@Test
	public void arcadeWavesEndInTheHighScoreTable() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		GameDriver.mainMenu();
		// Statics live on across tests in the shared MIDlet class loader, so a count left by
		// another test, such as 100, is cleared first.
		MainCanvas.trialCount = 0;
		GameDriver.choose((byte) MainCanvas.m_arcade);
		assertTrue(GameDriver.until(29, 40));
		GameDriver.frames(25);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_INGAME, 5));
		// Each arcade round opens on the high score table; one FIRE hides it.
		assertTrue(ZombieGame.showHighScores);
		GameDriver.press(GameDriver.FIRE);
		assertFalse(ZombieGame.showHighScores);
		assertTrue(StoryTest.playRound(true, false));
		// accurate waves climbed to the last stage group and its final wave
		assertEquals(24, MainCanvas.screenState);
		assertEquals(20, ZombieGame.stage);
		assertTrue(ZombieGame.finalWave);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(ZombieGame.arcadeScore, ZombieGame.highScores[0]);
	}
}
