/*
 * Talks to the event two steps up and one left, closes its question and waits for the yes/no menu
 * before confirming with FIRE. Switch 1 must turn on only after that, and "Maybe later." must
 * never be shown.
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
public class ChoiceTest {

	@Test
	public void yesInTheChoiceSetsTheSwitch() {
		GameDriver game = GameDriver.newGame();
		game.walk("UP", "UP", "LEFT");
		game.talk();
		game.waitForMessage("Take the key?");
		game.closeMessage();
		game.waitFor("the yes/no menu", () -> game.inCall("OptionMenu.show"));
		assertFalse(GameDriver.switchOn(1));

		game.tap("FIRE");
		game.waitForMessage("You got the key.");
		assertTrue(GameDriver.switchOn(1));
		assertFalse(GameDriver.shown(GameDriver.textBlock("Maybe later.")));
	}
}
