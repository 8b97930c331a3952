/*
 * After reaching map 30, two steps left and one right start no battle, but the next RIGHT tap
 * starts one with monster team 1, whose first enemy is the Slime. Escaping with command 3 must
 * bring the player back to tile 3,3 on map 30 with the map music started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncounterTest {

	@Test
	public void stepsOnTheSecondMapStartABattleWithTheSlime() {
		GameDriver d = GameDriver.newGame();
		d.toMap30();

		d.walk("LEFT", "LEFT", "RIGHT");
		// Checked right after the third step, so the battle must come from the fourth.
		assertNull(d.battle());
		d.tap("RIGHT");
		d.waitFor("the command menu", () -> d.battle() != null && d.battle().mode == 1 && d.battle().menuState == 0);
		BattleScreen battle = d.battle();
		assertEquals(1, battle.monsterTeamNo);
		assertEquals("Slime", battle.enemyUnits[0].stats.portraitName);

		d.command(3);
		d.waitFor("the map after the battle", () -> battle.finished && BattleScreen.instance == null && d.onMap());
		assertEquals(30, GameDriver.mapId());
		assertEquals("3,3", GameDriver.player().tileX + "," + GameDriver.player().tileY);
		assertEquals("map.mid", Level.bgmName);
		assertEquals(Player.STARTED, Level.bgmPlayer.getState());
	}
}
