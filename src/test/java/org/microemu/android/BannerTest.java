/*
 * Checks that the banner layout starts with an ad view and a close image, both shown, and that
 * clicking the image empties the layout. It then checks that both children come back once a full
 * second of main-looper time has passed. The 900 ms and 100 ms idles fall on either side of that
 * one-second mark.
 */
package org.microemu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import auer.view.ADView;
import com.google.ads.AdView;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerTest {

	@Test
	public void bannerShowsCloseImageClearsItAndItComesBackASecondLater() {
		AppHost host = AppHost.start();
		ADView banner = (ADView) host.activity.findViewById(R.id.adLayout);
		assertBannerWithCloseImage(banner);

		banner.getChildAt(1).performClick();
		assertEquals(0, banner.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(0, banner.getChildCount());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// host.idle() lets the work posted at the one-second mark run before the children are
		// checked again.
		host.idle();
		assertBannerWithCloseImage(banner);
	}

	private static void assertBannerWithCloseImage(ADView banner) {
		assertEquals(2, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
		assertTrue(banner.getChildAt(0).isShown());
		assertTrue(banner.getChildAt(1) instanceof ImageView);
		assertTrue(banner.getChildAt(1).isShown());
	}
}
