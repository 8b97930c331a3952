/*
 * Drives the title menu of a started app: one UP press moves the menu index to 4, and FIRE on that
 * entry must make the activity finish within five seconds.
 */
package org.microemu.android;

import static org.junit.Assert.assertFalse;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import unnamed.TitleCanvas;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitTest {

	@Test
	public void exitEntryFinishesTheActivity() {
		AppHost host = AppHost.start();
		TitleCanvas title = host.titleMenu();
		host.press("UP");
		host.waitFor(() -> title.menuIndex == 4, 3000);
		assertFalse(host.activity.isFinishing());

		host.press("FIRE");
		host.waitFor(() -> host.activity.isFinishing(), 5000);
	}

}
