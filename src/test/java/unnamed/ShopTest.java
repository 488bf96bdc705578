package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.bw.pay.common.h;

/**
 * The shop, crafting and the purchases it asks for.
 */
public class ShopTest {

	@Test
	public void craftingNeedsIngredientsMoneyAndForSomeItemsAPurchase() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		StoryTest.saveAt(4, 3, true);
		StoryTest.startStory();
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_SHOP, 5));

		// without ingredients or money a message says what is missing
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(1, ZombieGame.shopState);
		assertFalse(ZombieGame.hasIngredients);
		assertFalse(ZombieGame.hasMoney);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(0, ZombieGame.shopState);

		// the right column shows the next weapon, which is crafted from items 0 and 1
		GameDriver.tap(220, 100);
		assertEquals(1, ZombieGame.shopItem);
		ZombieGame.itemCounts[0] = 1;
		ZombieGame.itemCounts[1] = 1;
		ZombieGame.money = 1000;
		GameDriver.frame();
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(3, ZombieGame.shopState);
		assertEquals(1000 - GameData.weaponPrice[1], ZombieGame.money);
		assertEquals(0, ZombieGame.itemCounts[0]);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(0, ZombieGame.shopState);
		assertEquals(1, ZombieGame.selectedWeapon);
		assertEquals(3, ZombieGame.unlockFlags);
		assertEquals(1, ZombieGame.saveBuffer[2]);

		// weapon 3 needs the first purchase: the billing screen answers unpaid, then a test pays
		ZombieGame.itemCounts[2] = 2;
		for (int i = 0; i < 2; i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		assertEquals(3, ZombieGame.shopItem);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.settle();
		assertTrue(BWMidlet.display.getCurrent() instanceof Form);
		ArcadeTest.payBack();
		GameDriver.settle();
		assertTrue(GameDriver.until(MainCanvas.SCREEN_SHOP, 5));
		assertFalse(MainCanvas.purchase1Done);

		for (int i = 0; i < 3; i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.settle();
		h.answerPaidForTest();
		GameDriver.settle();
		assertTrue(MainCanvas.purchase1Done);
		assertEquals(1, ZombieGame.saveBuffer[27]);
		assertTrue(GameDriver.until(MainCanvas.SCREEN_SHOP, 5));
		for (int i = 0; i < 3; i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(3, ZombieGame.shopState);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(3, ZombieGame.selectedWeapon);

		// leaving the shop moves the map on
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertTrue(GameDriver.until(26, 5));
		GameDriver.frames(12);
		assertEquals(4, ZombieGame.stage);
	}
}
