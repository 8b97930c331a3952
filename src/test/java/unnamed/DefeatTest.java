/*
 * Starts battle 6 from a new game and attacks once; the battle must reach mode 4 with keys off and
 * the all-dead label as the last result. The game-over screen then plays over.mid, and FIRE there
 * returns to the title menu with title music, no GameScreen and the menu index back at 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

import current.RPGMIDlet;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DefeatTest {

	@Test
	public void losingShowsGameOverThenTheTitle() {
		GameDriver d = GameDriver.newGame();
		BattleScreen battle = d.startBattle(6);
		d.battleKey("FIRE");
		d.waitFor("the target choice", () -> battle.menuState == 1);
		d.battleKey("FIRE");
		d.waitFor("the defeat", () -> battle.mode == 4 && !battle.keysEnabled);
		assertEquals(TextStrings.allDeadLabel(), battle.resultMessages.lastElement());

		d.idleIn("GameScreen.showGameOver");
		assertEquals("over.mid", Level.bgmName);
		assertTrue(GameDriver.plays(Level.bgmPlayer, "sound/system/over.mid"));

		d.tap("FIRE");
		d.idleIn("TitleCanvas.menuLoop");
		assertNull(GameScreen.instance);
		assertEquals("title.mid", Level.bgmName);
		assertEquals(0, RPGMIDlet.instance.gameTask.menuIndex);
	}
}
