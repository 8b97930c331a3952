/*
 * Plays through each entry of the title's options screen by keys and checks its effect: the sound
 * flag with the music player's state, the music stream volume, the scrolling of each text page,
 * and the way back to the title menu. The test finds entries by the cursor's colour on the screen,
 * each entry 18 pixels below the one before, and tells a scrolled page by the up arrow's colour.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

import current.RPGMIDlet;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {

	private static final int CURSOR = 0x30C0E0;
	private static final int UP_ARROW = 0xF0F0F0;

	@Test
	public void eachEntryOfTheTitleOptionsWorks() {
		GameDriver d = GameDriver.start();
		d.titleMenu(2);
		// titleMenu(2) picks the third title row. The options count as open only once
		// OptionsMenu.run sleeps in its loop and the cursor is drawn, so row0 is read from a
		// painted screen.
		d.waitFor("the options", () -> "OptionsMenu.run".equals(d.sleepingIn()) && d.shows(CURSOR));
		int row0 = d.topOf(CURSOR);

		assertTrue(OptionsMenu.soundEnabled);
		d.tap("FIRE");
		// Sound off leaves the music player prefetched rather than closed. Sound on starts it
		// again with the title music.
		d.waitFor("sound off", () -> !OptionsMenu.soundEnabled && Level.bgmPlayer.getState() == Player.PREFETCHED);
		d.tap("FIRE");
		d.waitFor("sound on", () -> OptionsMenu.soundEnabled && Level.bgmPlayer.getState() == Player.STARTED);
		assertEquals("title.mid", Level.bgmName);

		select(d, row0, 1);
		int volume = GameDriver.musicVolume();
		d.tap("RIGHT");
		// RIGHT raises the system music volume and LEFT brings it back to exactly the starting
		// value.
		d.waitFor("volume up", () -> GameDriver.musicVolume() > volume);
		d.tap("LEFT");
		d.waitFor("volume down", () -> GameDriver.musicVolume() == volume);

		page(d, row0, 2, "OptionsMenu.showHelpPage");
		page(d, row0, 3, "OptionsMenu.showCreditsPage");
		page(d, row0, 4, "OptionsMenu.showVersionPage");

		select(d, row0, 5);
		d.tap("FIRE");
		d.idleIn("TitleCanvas.menuLoop");
		// Leaving by entry 5 returns to the title menu with its cursor still on row 2, the options
		// row.
		assertEquals(2, RPGMIDlet.instance.gameTask.menuIndex);
	}

	private static void select(GameDriver d, int row0, int entry) {
		d.tap("DOWN");
		// With the cursor first at row 40, for example, entry 3 is reached when its top is at 40 +
		// 3 * 18 = 94.
		d.waitFor("entry " + entry, () -> d.topOf(CURSOR) == row0 + entry * 18);
	}

	/** Opens the page of an entry, scrolls it and goes back to the options. */
	private static void page(GameDriver d, int row0, int entry, String page) {
		select(d, row0, entry);
		d.tap("FIRE");
		// A page counts as open when the game thread is inside the page's method, idle, and the
		// cursor is no longer drawn.
		d.waitFor(page, () -> d.inCall(page) && d.sleepingIn() != null && !d.shows(CURSOR));
		// The up arrow shows only after a scroll, so its absence proves the page starts at its
		// top.
		assertFalse(d.shows(UP_ARROW));
		d.tap("DOWN");
		d.waitFor(page + " scrolled", () -> d.shows(UP_ARROW));
		d.tap("FIRE");
		d.waitFor("the options", () -> "OptionsMenu.run".equals(d.sleepingIn()) && d.topOf(CURSOR) == row0 + entry * 18);
		assertFalse(d.inCall(page));
	}
}
