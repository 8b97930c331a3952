package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkingTest {

	@Test
	public void talkingToAnNpcShowsItsMessage() {
		MapDriver game = MapDriver.start();
		game.newGame();
		TextBlock hello = MapDriver.textBlock("Hello, traveler!");
		assertFalse(MapDriver.shown(hello));

		game.walk("UP", "LEFT");
		game.talk();
		game.waitForMessage("Hello, traveler!");

		game.closeMessage();
		game.waitFor("the map", game::onMap, 10000);
	}
}
