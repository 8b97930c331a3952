/*
 * Starts battle 7 from a new game and checks that the map music is held in the prefetched state
 * during the battle. Command 3 must end in a successful escape, with the enemy still above 0
 * points and no change to quests. After the message closes, the player must be back at tile 7,7,
 * the map music started again and no BattleScreen instance left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

import current.RPGMIDlet;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleEscapeTest {

	@Test
	public void escapeEndsTheBattleBackOnTheMap() {
		GameDriver d = GameDriver.newGame();
		Hero hero = RPGMIDlet.instance.partyManager.findById(1001001);
		BattleScreen battle = d.startBattle(7);
		assertEquals(Player.PREFETCHED, Level.bgmPlayer.getState());

		d.command(3);
		d.waitFor("the battle to end", () -> battle.finished);
		assertTrue(battle.escapeSucceeded);
		assertTrue(battle.mode != 3);
		assertTrue(battle.enemyUnits[0].stats.points > 0);
		assertEquals(1, hero.quests);

		d.closeMessage();
		d.waitFor("the map", d::onMap);
		assertNull(BattleScreen.instance);
		assertEquals(7, GameDriver.player().tileX);
		assertEquals(7, GameDriver.player().tileY);
		assertEquals("map.mid", Level.bgmName);
		assertEquals(Player.STARTED, Level.bgmPlayer.getState());
	}
}
