/*
 * Drives the title screen end to end while a daemon watcher thread polls Level.bgmName every 5 ms.
 * The watcher appends each new track name to music and sets logoDrawn once logo.mid plays while
 * the emulator screen has a non-black pixel. The test thread starts the app, waits for the
 * push-key prompt, checks the logo and the track order, then opens the menu and steps the cursor.
 * It checks menuIndex against the cursor sprite's row and spots the Load Game message by counting
 * opaque red pixels on the screen bitmap.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppHost;
import org.microemu.android.AppTestRunner;
import org.microemu.android.device.AndroidDeviceDisplay;
import org.microemu.app.Common;
import org.robolectric.annotation.GraphicsMode;

import current.RPGMIDlet;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleMenuTest {

	/**
	 * Track names in the order the watcher first saw them, one entry per change; both threads lock
	 * the list itself while touching it.
	 */
	private final List<String> music = new ArrayList<String>();
	private volatile boolean logoDrawn;

	@Test
	public void logoTitleAndMenuWrapAndFireStartsLoadGame() {
		// Started before AppHost.start, so the first name it records is the one set at launch,
		// which the test expects to be logo.mid.
		Thread watcher = new Thread(this::watchMusic);
		watcher.setDaemon(true);
		watcher.start();
		AppHost host = AppHost.start();
		Bitmap screen = ((AndroidDeviceDisplay) host.service.getEmulatorContext().getDeviceDisplay()).getScreen();

		host.waitFor(() -> RPGMIDlet.instance.gameTask != null && RPGMIDlet.instance.gameTask.pushKeySprite != null
				&& RPGMIDlet.instance.gameTask.pushKeySprite.isVisible(), 30000);
		TitleCanvas title = RPGMIDlet.instance.gameTask;
		assertFalse(title.selectSprite.isVisible());
		assertTrue(logoDrawn);
		// The title's music is set before the prompt shows; the watcher may see it a little later.
		host.waitFor(() -> {
			synchronized (music) {
				// A result above 0 means title.mid was recorded after at least one earlier track,
				// not as the first entry.
				return music.indexOf("title.mid") > 0;
			}
		}, 3000);
		synchronized (music) {
			assertEquals("logo.mid", music.get(0));
		}

		host.press("FIRE");
		host.waitFor(() -> title.selectSprite.isVisible() && title.cursorSprite.isVisible(), 5000);
		assertEquals(0, title.menuIndex);
		assertEquals(0, cursorRow(title));
		assertEquals(0, redPixels(screen));

		host.press("UP");
		// UP from index 0 wraps to 4, and the next DOWN wraps from 4 back to 0.
		host.waitFor(() -> title.menuIndex == 4 && cursorRow(title) == 4, 3000);
		host.press("DOWN");
		host.waitFor(() -> title.menuIndex == 0 && cursorRow(title) == 0, 3000);
		host.press("DOWN");
		host.waitFor(() -> title.menuIndex == 1 && cursorRow(title) == 1, 3000);

		// Load Game without a save shows the red "no record" message.
		host.press("FIRE");
		host.waitFor(() -> redPixels(screen) > 0, 5000);
		host.press("LEFT");
		host.waitFor(() -> redPixels(screen) == 0, 5000);
		host.press("DOWN");
		host.waitFor(() -> title.menuIndex == 2, 3000);
	}

	private void watchMusic() {
		String last = null;
		while (true) {
			String name = Level.bgmName;
			if (name != null && !name.isEmpty() && !name.equals(last)) {
				synchronized (music) {
					music.add(name);
				}
				last = name;
			}
			if ("logo.mid".equals(name) && Common.getInstance() != null
					&& nonBlackPixels(((AndroidDeviceDisplay) Common.getInstance().getEmulatorContext().getDeviceDisplay()).getScreen()) > 0) {
				logoDrawn = true;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static int cursorRow(TitleCanvas title) {
		// Rows are 8 px apart below the select sprite's top, so a cursor 32 px lower gives row 32
		// / 8 = 4.
		return (title.cursorSprite.getY() - title.selectSprite.getY()) / 8;
	}

	private static int redPixels(Bitmap screen) {
		int count = 0;
		for (int pixel : pixels(screen)) {
			if (pixel == 0xFFFF0000) {
				count++;
			}
		}
		return count;
	}

	private static int nonBlackPixels(Bitmap screen) {
		int count = 0;
		for (int pixel : pixels(screen)) {
			if ((pixel & 0xFFFFFF) != 0) {
				count++;
			}
		}
		return count;
	}

	private static int[] pixels(Bitmap screen) {
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		synchronized (screen) {
			screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		}
		return pixels;
	}
}
