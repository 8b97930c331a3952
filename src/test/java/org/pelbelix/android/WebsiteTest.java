package org.pelbelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import current.RPGMIDlet;
import unnamed.TitleCanvas;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebsiteTest {

	@Test
	public void websiteEntryOpensTheGamesAddressAndTheGameGoesOn() {
		AppHost host = AppHost.start();
		TitleCanvas title = titleMenu(host);
		host.press("UP");
		waitFor(host, () -> title.menuIndex == 4, 3000);
		host.press("UP");
		waitFor(host, () -> title.menuIndex == 3, 3000);

		host.press("FIRE");
		Intent[] started = new Intent[1];
		waitFor(host, () -> (started[0] = shadowOf(host.activity).getNextStartedActivity()) != null, 5000);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals(Uri.parse("http://game.example/"), started[0].getData());

		host.press("DOWN");
		waitFor(host, () -> title.menuIndex == 4, 3000);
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
