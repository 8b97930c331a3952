package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndingTest {

	@Test
	public void theEndingShowsItsMessageAndCreditsThenTheTitle() {
		MapDriver game = MapDriver.start();
		game.newGame();
		game.walk("UP", "UP", "UP", "UP", "UP", "UP", "UP");
		game.waitFor("map 30", () -> MapDriver.mapId() == 30 && game.onMap(), 10000);

		game.talk();
		game.waitForMessage("The end. Thanks!");
		game.closeMessage();
		game.waitFor("the credits", () -> game.inGameThread("ViewBase.showCredits"), 10000);

		game.tap("FIRE");
		game.waitFor("the title", game::titleMenuShows, 30000);
		assertNull(GameScreen.instance);
		assertTrue(MapDriver.title().running);
	}
}
