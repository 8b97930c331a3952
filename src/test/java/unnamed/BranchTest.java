/*
 * Walks a new game to an event that shows one of two messages depending on switch 1, and reads the
 * "No key yet." text. It then visits the event whose yes/no choice turns switch 1 on, and goes
 * back to the first event to see the other message.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BranchTest {

	@Test
	public void theBranchShowsAnotherMessageOnceTheSwitchIsOn() {
		GameDriver game = GameDriver.newGame();
		// Both TextBlocks are looked up before walking, so each visit can check which of them was
		// shown.
		TextBlock noKey = GameDriver.textBlock("No key yet.");
		TextBlock key = GameDriver.textBlock("The key! Go on.");

		game.walk("UP", "UP", "UP", "LEFT");
		game.talk();
		game.waitForMessage("No key yet.");
		assertFalse(GameDriver.shown(key));
		game.closeMessage();

		game.walk("DOWN", "LEFT");
		game.talk();
		game.closeMessage();
		game.waitFor("the yes/no menu", () -> game.inCall("OptionMenu.show"));
		game.tap("FIRE");
		game.waitForMessage("You got the key.");
		game.closeMessage();
		assertTrue(GameDriver.switchOn(1));

		noKey.row0Y = 0; // showText lays the box out again each time it shows
		game.walk("UP", "LEFT");
		game.talk();
		game.waitForMessage("The key! Go on.");
		assertFalse(GameDriver.shown(noKey));
	}
}
