/*
 * Plays a new game into battle 7, attacks once with FIRE on the command and on the target, and
 * waits for mode 3 and the victory jingle. The hero's quests must go from 1 to 2 with higher max
 * HP and MP, and the level-up line must sit at levelUpIndex. Paging the result lines must start
 * the level-up jingle at that line, then finish the battle and return to the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

import current.RPGMIDlet;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleAttackTest {

	@Test
	public void attackWinsTheBattleAndLevelsTheHeroUp() {
		GameDriver d = GameDriver.newGame();
		Hero hero = RPGMIDlet.instance.partyManager.findById(1001001);
		assertEquals(1, hero.quests);
		int maxHp = hero.getMaxHp(0);
		int maxMp = hero.getMaxMp();

		BattleScreen battle = d.startBattle(7);
		d.battleKey("FIRE");
		d.waitFor("the target choice", () -> battle.menuState == 1);
		d.battleKey("FIRE");
		d.waitFor("the victory jingle", () -> battle.mode == 3
				&& GameDriver.plays(battle.musicPlayer, "sound/system/battle_victory.mid"));
		assertTrue(battle.enemyUnits[0].stats.points <= 0);

		assertEquals(2, hero.quests);
		assertTrue(hero.getMaxHp(0) > maxHp);
		assertTrue(hero.getMaxMp() > maxMp);
		assertEquals(hero.portraitName + TextStrings.levelUpText(), battle.resultMessages.elementAt(battle.levelUpIndex));
		while (battle.resultIndex < battle.levelUpIndex) {
			nextLine(d, battle);
		}
		d.waitFor("the level-up jingle", () -> GameDriver.plays(battle.musicPlayer, "sound/system/battle_lvup.mid"));

		while (!battle.finished) {
			nextLine(d, battle);
		}
		d.closeMessage();
		d.waitFor("the map after the battle", d::onMap);
	}

	/** A key shows the next result line; past the last one the battle ends. */
	private static void nextLine(GameDriver d, BattleScreen battle) {
		// shown is read before the key, so the wait can require the index to move by exactly one;
		// finished also ends the wait, for the key after the last line.
		int shown = battle.resultIndex;
		d.battleKey("FIRE");
		d.waitFor("the next result line", () -> battle.finished
				|| battle.resultIndex == shown + 1 && battle.resultIndex < battle.resultMessages.size());
	}
}
