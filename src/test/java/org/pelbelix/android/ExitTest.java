package org.pelbelix.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import current.RPGMIDlet;
import unnamed.TitleCanvas;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitTest {

	@Test
	public void exitEntryFinishesTheActivity() {
		AppHost host = AppHost.start();
		TitleCanvas title = titleMenu(host);
		host.press("UP");
		waitFor(host, () -> title.menuIndex == 4, 3000);
		assertFalse(host.activity.isFinishing());

		host.press("FIRE");
		waitFor(host, () -> host.activity.isFinishing(), 5000);
	}

	private static TitleCanvas titleMenu(AppHost host) {
		waitFor(host, () -> RPGMIDlet.instance.gameTask != null && RPGMIDlet.instance.gameTask.pushKeySprite != null
				&& RPGMIDlet.instance.gameTask.pushKeySprite.isVisible(), 30000);
		TitleCanvas title = RPGMIDlet.instance.gameTask;
		host.press("FIRE");
		waitFor(host, () -> title.selectSprite.isVisible(), 5000);
		return title;
	}

	private static void waitFor(AppHost host, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.waitMs(20);
		}
	}
}
