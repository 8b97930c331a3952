/*
 * Buys one Potion from the merchant reached from the start tile, then sells one back. Gold and the
 * Potion count in the bag go from 100 and 2 to 90 and 3, then back to 100 and 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

import current.RPGMIDlet;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

	private static final int POTION = 1101001;

	@Test
	public void buyingAndSellingChangeGoldAndItems() {
		GameDriver d = GameDriver.newGame();
		DataCache bag = RPGMIDlet.instance.dataLoader;
		assertEquals(100, bag.gold);
		assertEquals(2, potions(bag));
		d.walk("UP", "UP", "UP", "UP", "LEFT");
		assertEquals("7,6", GameDriver.player().tileX + "," + GameDriver.player().tileY);

		trade(d, false);
		d.waitFor("gold 90 and 3 potions", () -> bag.gold == 90 && potions(bag) == 3);

		trade(d, true);
		d.waitFor("gold 100 and 2 potions", () -> bag.gold == 100 && potions(bag) == 2);
	}

	/** Talks to the merchant, picks Buy or Sell, trades one Potion and leaves the shop. */
	private static void trade(GameDriver d, boolean sell) {
		d.waitFor("the map", d::onMap);
		d.tap("FIRE");
		d.idleIn("OptionMenu.show");
		// Sell is one row below Buy in the merchant's option menu.
		if (sell) {
			d.tap("DOWN");
		}
		d.tap("FIRE");
		d.idleIn("TradeScreen.run");
		d.tap("RIGHT");
		d.tap("FIRE");
		// RIGHT then FIRE opens the confirm step. LEFT moves the prompt's choice before FIRE
		// answers it, and SOFT_RIGHT leaves the shop.
		d.idleIn(sell ? "TradeScreen.confirmSell" : "TradeScreen.confirmBuy");
		d.tap("LEFT");
		d.tap("FIRE");
		d.idleIn("TradeScreen.run");
		d.tap("SOFT_RIGHT");
	}

	private static int potions(DataCache bag) {
		int[] slot = bag.findSlotOne(POTION);
		// findSlotOne gives null when the bag holds no Potion, which counts as 0. Otherwise
		// slot[1] is the count.
		return slot == null ? 0 : slot[1];
	}
}
