/*
 * Saves on the map in one run of the app, ends that run, then continues in a second run in the
 * same JVM. It checks that the map, the tile and the facing are restored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveContinueTest {

	@Test
	public void continueInTheNextRunPutsThePlayerWhereTheSaveWas() {
		GameDriver first = GameDriver.newGame();
		first.walk("UP", "UP", "UP", "UP", "UP", "LEFT");
		assertEquals("7,5", GameDriver.player().tileX + "," + GameDriver.player().tileY);
		// Facing left at (7,5), FIRE starts the save. The save is done when saveGame waits for a
		// key.
		first.tap("FIRE");
		first.waitFor("the save done", () -> first.inCall("SaveManager.saveGame") && first.inCall("TitleCanvas.waitForKey"));
		first.tap("FIRE");
		first.waitFor("the map", first::onMap);
		TitleCanvas firstTitle = GameDriver.title();
		first.endRun();

		// endRun stopped the first game thread, so this run builds a new TitleCanvas. Its second
		// title row leads to the saved map.
		GameDriver next = GameDriver.start();
		next.titleMenu(1);
		next.waitFor("the saved map", next::onMap);
		assertNotSame(firstTitle, GameDriver.title());
		assertEquals(28, GameDriver.mapId());
		assertEquals("7,5", GameDriver.player().tileX + "," + GameDriver.player().tileY);
		assertEquals("faces left", 6, GameDriver.player().state);
	}
}
