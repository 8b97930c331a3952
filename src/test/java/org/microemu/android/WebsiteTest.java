/*
 * Moves the title cursor up twice, to index 4 and then 3, and picks that entry with FIRE. The
 * activity must then start a VIEW intent for the game's address. A DOWN press afterwards must
 * still move the cursor back to 4, so the title keeps taking input.
 */
package org.microemu.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import unnamed.TitleCanvas;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebsiteTest {

	@Test
	public void websiteEntryOpensTheGamesAddressAndTheGameGoesOn() {
		AppHost host = AppHost.start();
		TitleCanvas title = host.titleMenu();
		host.press("UP");
		host.waitFor(() -> title.menuIndex == 4, 3000);
		host.press("UP");
		host.waitFor(() -> title.menuIndex == 3, 3000);

		host.press("FIRE");
		// A one-element array lets the lambda store the intent it polls for, so the asserts can
		// read it after the wait.
		Intent[] started = new Intent[1];
		host.waitFor(() -> (started[0] = shadowOf(host.activity).getNextStartedActivity()) != null, 5000);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals(Uri.parse("http://game.example/"), started[0].getData());

		host.press("DOWN");
		host.waitFor(() -> title.menuIndex == 4, 3000);
	}

}
