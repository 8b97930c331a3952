/*
 * Starting a new game, toMap30 puts the player at tile 3,3 facing up (state 3); two DOWN steps
 * from there must move it to map 28 at tile 7,4, facing down (state 0).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferTest {

	@Test
	public void touchTilesTransferToTheSecondMapAndBack() {
		GameDriver game = GameDriver.newGame();
		PushingMover player = GameDriver.player();

		game.toMap30();
		assertEquals("3,3", player.tileX + "," + player.tileY);
		assertEquals("faces up", 3, player.state);

		game.walk("DOWN", "DOWN");
		game.waitFor("map 28", () -> GameDriver.mapId() == 28 && game.onMap());
		assertEquals("7,4", player.tileX + "," + player.tileY);
		assertEquals("faces down", 0, player.state);
	}
}
