package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.android.AppHost;
import org.pelbelix.android.AppTestRunner;
import org.pelbelix.android.device.AndroidDeviceDisplay;
import org.pelbelix.app.Common;
import org.robolectric.annotation.GraphicsMode;

import current.RPGMIDlet;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleMenuTest {

	private final List<String> music = new ArrayList<String>();
	private volatile boolean logoDrawn;

	@Test
	public void logoTitleAndMenuWrapAndFireStartsLoadGame() {
		Thread watcher = new Thread(this::watchMusic);
		watcher.setDaemon(true);
		watcher.start();
		AppHost host = AppHost.start();
		Bitmap screen = ((AndroidDeviceDisplay) host.service.getEmulatorContext().getDeviceDisplay()).getScreen();

		waitFor(host, () -> RPGMIDlet.instance.gameTask != null && RPGMIDlet.instance.gameTask.pushKeySprite != null
				&& RPGMIDlet.instance.gameTask.pushKeySprite.isVisible(), 30000);
		TitleCanvas title = RPGMIDlet.instance.gameTask;
		assertFalse(title.selectSprite.isVisible());
		assertTrue(logoDrawn);
		synchronized (music) {
			assertEquals("logo.mid", music.get(0));
			assertTrue(music.indexOf("title.mid") > 0);
		}

		host.press("FIRE");
		waitFor(host, () -> title.selectSprite.isVisible() && title.cursorSprite.isVisible(), 5000);
		assertEquals(0, title.menuIndex);
		assertEquals(0, cursorRow(title));
		assertEquals(0, redPixels(screen));

		host.press("UP");
		waitFor(host, () -> title.menuIndex == 4 && cursorRow(title) == 4, 3000);
		host.press("DOWN");
		waitFor(host, () -> title.menuIndex == 0 && cursorRow(title) == 0, 3000);
		host.press("DOWN");
		waitFor(host, () -> title.menuIndex == 1 && cursorRow(title) == 1, 3000);

		// Load Game without a save shows the red "no record" message.
		host.press("FIRE");
		waitFor(host, () -> redPixels(screen) > 0, 5000);
		host.press("LEFT");
		waitFor(host, () -> redPixels(screen) == 0, 5000);
		host.press("DOWN");
		waitFor(host, () -> title.menuIndex == 2, 3000);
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

	private static void waitFor(AppHost host, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.waitMs(20);
		}
	}
}
