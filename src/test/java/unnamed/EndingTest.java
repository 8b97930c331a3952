/*
 * From map 30, talking to the event ahead shows the ending message and, once it closes, the
 * credits. FIRE on the credits must bring back a running title menu with no GameScreen left.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndingTest {

	@Test
	public void theEndingShowsItsMessageAndCreditsThenTheTitle() {
		GameDriver game = GameDriver.newGame();
		game.toMap30();

		game.talk();
		game.waitForMessage("The end. Thanks!");
		game.closeMessage();
		game.waitFor("the credits", () -> game.inCall("ViewBase.showCredits"));

		game.tap("FIRE");
		game.waitFor("the title", game::titleMenuShows);
		assertNull(GameScreen.instance);
		assertTrue(GameDriver.title().running);
	}
}
