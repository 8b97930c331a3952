package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveContinueTest {

	@Test
	public void continueInTheNextRunPutsThePlayerWhereTheSaveWas() {
		MapDriver first = MapDriver.start();
		first.newGame();
		first.walk("UP", "UP", "UP", "UP", "UP", "LEFT");
		assertEquals("7,5", MapDriver.player().tileX + "," + MapDriver.player().tileY);
		first.tap("FIRE");
		first.waitFor("the save done", () -> first.inGameThread("SaveManager.saveGame") && first.inGameThread("TitleCanvas.waitForKey"), 20000);
		first.tap("FIRE");
		first.waitFor("the map", first::onMap, 10000);
		TitleCanvas firstTitle = MapDriver.title();
		first.endRun();

		MapDriver next = MapDriver.start();
		next.titleMenu(1);
		next.waitFor("the saved map", next::onMap, 30000);
		assertNotSame(firstTitle, MapDriver.title());
		assertEquals(28, MapDriver.mapId());
		assertEquals("7,5", MapDriver.player().tileX + "," + MapDriver.player().tileY);
		assertEquals("faces left", 6, MapDriver.player().state);
	}
}
