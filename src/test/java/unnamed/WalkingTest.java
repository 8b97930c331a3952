/*
 * Starting on map 28 at tile 7,10, each LEFT moves one tile, while DOWN at 6,10 and UP at 1,10
 * leave the tile unchanged and only set state to 0 and 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalkingTest {

	@Test
	public void walkingMovesOneTilePerKeyAndBlockedTilesStopThePlayer() {
		GameDriver game = GameDriver.newGame();
		PushingMover player = GameDriver.player();
		assertEquals(28, GameDriver.mapId());
		assertTile(player, 7, 10);

		game.walk("LEFT");
		assertTile(player, 6, 10);
		game.walk("DOWN");
		assertTile(player, 6, 10);
		assertEquals("faces the wall below", 0, player.state);
		game.walk("LEFT", "LEFT", "LEFT", "LEFT", "LEFT");
		assertTile(player, 1, 10);
		game.walk("UP");
		assertTile(player, 1, 10);
		assertEquals("faces the wall above", 3, player.state);
	}

	private static void assertTile(Actor actor, int x, int y) {
		// Comparing one "x,y" string makes a failure show both coordinates at once, such as
		// expected 6,10 but was 7,10.
		assertEquals(x + "," + y, actor.tileX + "," + actor.tileY);
	}
}
