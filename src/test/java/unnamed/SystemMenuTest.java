/*
 * Opens the map's system menu with the right soft key and works through its entries: sound,
 * volume, key help, credits, version, save and quit. Most keys go through tapUntil because the
 * menu drops a key read too soon after the last one. Entries are found by the cursor's colour, 18
 * pixels apart. Arrow colours and help-text colours tell the pages apart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.IntPredicate;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemMenuTest {

	private static final int CURSOR = 0xE03030;
	private static final int UP_ARROW = 0x3060C0;
	private static final int DOWN_ARROW = 0xC06030;
	/** Text in the key help's orange and yellow rows (anti-aliased on the menu's cream). */
	private static final IntPredicate HELP_TITLE = rgb -> rgb >> 16 >= 0xF0 && (rgb & 0xFF) < 0x90;

	@Test
	public void eachEntryOfTheSystemMenuDoesItsJob() throws Exception {
		GameDriver d = GameDriver.newGame();
		int row0 = open(d);

		// Sound off pauses the map music to prefetched instead of closing the player.
		d.tapUntil("FIRE", "sound off", () -> !OptionsMenu.soundEnabled);
		d.waitFor("the map music paused", () -> Level.bgmPlayer.getState() == Player.PREFETCHED);
		d.tapUntil("FIRE", "sound on", () -> OptionsMenu.soundEnabled);
		d.waitFor("the map music playing", () -> Level.bgmPlayer.getState() == Player.STARTED);

		select(d, row0, 1);
		int volume = GameDriver.musicVolume();
		d.tapUntil("RIGHT", "volume up", () -> GameDriver.musicVolume() > volume);
		int up = GameDriver.musicVolume();
		// The lowered volume is compared with the raised value, not the starting one, so one step
		// down is enough.
		d.tapUntil("LEFT", "volume down", () -> GameDriver.musicVolume() < up);

		select(d, row0, 2);
		d.tapUntil("FIRE", "the key help", () -> !d.shows(CURSOR));
		assertTrue(d.shows(HELP_TITLE) && d.shows(DOWN_ARROW));
		d.tapUntil("DOWN", "the key help scrolled", () -> d.shows(UP_ARROW));
		back(d);

		select(d, row0, 3);
		d.tapUntil("FIRE", "the credits", () -> !d.shows(CURSOR));
		assertTrue(d.shows(DOWN_ARROW) && !d.shows(HELP_TITLE));
		back(d);

		select(d, row0, 4);
		d.tapUntil("FIRE", "the version", () -> !d.shows(CURSOR));
		// The version page shows no arrows and no help text, so it does not scroll.
		assertFalse(d.shows(DOWN_ARROW) || d.shows(UP_ARROW) || d.shows(HELP_TITLE));
		back(d);

		// No main save exists before this, so the check after the save proves that the menu wrote
		// it.
		assertFalse(new SaveManager().hasMainSave(true));
		select(d, row0, 5);
		d.tapUntil("FIRE", "the save screen", () -> d.inCall("SaveManager.saveGame"));
		d.waitFor("the saved bar", () -> "TitleCanvas.waitForKey".equals(d.sleepingIn()));
		assertTrue(new SaveManager().hasMainSave(true));
		RecordStore store = RecordStore.openRecordStore("myRPG", false);
		SaveRecord saved = new SaveRecord();
		saved.deserialize(store.getRecord(8));
		store.closeRecordStore();
		// The fields are expected to hold 28, 7 and 10, matching map 28 and the start tile (7,10)
		// the player has not left.
		assertEquals(28, saved.count);
		assertEquals(7, saved.level);
		assertEquals(10, saved.rank);
		d.tap("FIRE");
		d.waitFor("the map", d::onMap);

		int top = open(d);
		// Reopening puts the cursor on the first entry, so UP reaches the quit entry at top + 6 *
		// 18 = top + 108.
		d.tapUntil("UP", "the quit entry", () -> d.topOf(CURSOR) == top + 6 * 18);
		d.tapUntil("FIRE", "the quit prompt", () -> "GameScreen.confirmDialog".equals(d.sleepingIn()));
		// LEFT moves the prompt's choice before FIRE answers it. Quitting goes back to the title
		// menu with no GameScreen left.
		d.tap("LEFT");
		d.tap("FIRE");
		d.idleIn("TitleCanvas.menuLoop");
		assertNull(GameScreen.instance);
	}

	/** Opens the system menu with the right soft key; returns the cursor's row on the first entry. */
	private static int open(GameDriver d) {
		d.waitFor("the map", d::onMap);
		d.tap("SOFT_RIGHT");
		// The menu counts as open once the cursor is drawn and GameMenu.run sleeps in its loop.
		d.waitFor("the system menu", () -> d.shows(CURSOR) && "GameMenu.run".equals(d.sleepingIn()));
		return d.topOf(CURSOR);
	}

	private static void select(GameDriver d, int row0, int entry) {
		d.tapUntil("DOWN", "entry " + entry, () -> d.topOf(CURSOR) == row0 + entry * 18);
	}

	private static void back(GameDriver d) {
		// SOFT_RIGHT goes back from a page to the list, which shows once the cursor is drawn
		// again.
		d.tapUntil("SOFT_RIGHT", "the menu list", () -> d.shows(CURSOR));
	}
}
