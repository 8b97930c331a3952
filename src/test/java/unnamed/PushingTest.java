/*
 * Checks pushing on the New Game map. The player steps right to (8,10), beside the block event at
 * (9,10), grabs it with FIRE and pushes it one tile. A further RIGHT leaves the player and the
 * block in place, and FIRE lets go.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushingTest {

	@Test
	public void aGrabbedBlockMovesWithThePlayerUntilAWallStopsIt() {
		GameDriver game = GameDriver.newGame();
		PushingMover player = GameDriver.player();
		Actor block = GameDriver.eventAt(9, 10);

		game.walk("RIGHT");
		assertEquals("8,10", player.tileX + "," + player.tileY);
		game.tap("FIRE");
		// The grab is complete once pushedTarget is set and the map is idle again.
		game.waitFor("the grab", () -> player.pushedTarget != null && game.onMap());
		assertSame(block, player.pushedTarget.data);

		game.walk("RIGHT");
		assertEquals("9,10", player.tileX + "," + player.tileY);
		assertEquals("10,10", block.tileX + "," + block.tileY);
		// Player and block stay put, so a wall stops the block at (10,10).
		game.bump("RIGHT");
		assertEquals("9,10", player.tileX + "," + player.tileY);
		assertEquals("10,10", block.tileX + "," + block.tileY);

		game.tap("FIRE");
		game.waitFor("letting go", () -> player.pushedTarget == null);
	}
}
