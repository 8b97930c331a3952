/*
 * Talks to the NPC reached by UP then LEFT from the start tile. It checks that the message box,
 * not laid out before, is laid out on screen, then closed back to the map.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkingTest {

	@Test
	public void talkingToAnNpcShowsItsMessage() {
		GameDriver game = GameDriver.newGame();
		TextBlock hello = GameDriver.textBlock("Hello, traveler!");
		assertFalse(GameDriver.shown(hello));

		game.walk("UP", "LEFT");
		game.talk();
		game.waitForMessage("Hello, traveler!");

		game.closeMessage();
		game.waitFor("the map", game::onMap);
	}
}
