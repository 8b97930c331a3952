/*
 * Uses one battle 7 for two rounds. In the first round, the first skill is used on the Slime: it
 * must cost 3 MP, take at least 5 points and add the Poison state. In the next round, the first
 * item is used on the hero, who by then is below max HP. The wait ends when the bag's Potion count
 * is 1 and the hero's points have risen.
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
public class BattleSkillItemTest {

	private static final int POTION = 1101001;
	private static final int POISON = 1;

	@Test
	public void skillAndItemWorkInOneBattle() {
		GameDriver d = GameDriver.newGame();
		Hero hero = RPGMIDlet.instance.partyManager.findById(1001001);
		DataCache bag = RPGMIDlet.instance.dataLoader;
		int mp = hero.mp;
		BattleScreen battle = d.startBattle(7);
		BattleUnit slime = battle.enemyUnits[0];
		int slimeHp = slime.stats.points;

		d.command(1);
		d.waitFor("the skill list", () -> battle.menuState == 2);
		d.battleKey("FIRE");
		d.waitFor("the target choice", () -> battle.menuState == 1);
		d.battleKey("FIRE");
		d.waitFor("Poison on the Slime", () -> hasState(slime, POISON));
		assertEquals(mp - 3, hero.mp);
		assertTrue(slime.stats.points <= slimeHp - 5);

		d.waitFor("the next round's commands", () -> battle.mode == 1 && battle.menuState == 0);
		int hp = hero.points;
		// Confirms the hero has taken damage; otherwise the Potion could not raise the points and
		// the final wait would time out.
		assertTrue(hp < hero.getMaxHp(0));
		d.command(2);
		d.waitFor("the item list", () -> battle.menuState == 3);
		d.battleKey("FIRE");
		d.waitFor("the target choice", () -> battle.menuState == 1);
		d.battleKey("FIRE");
		d.waitFor("a Potion used on the hero", () -> bag.findSlotOne(POTION)[1] == 1 && hero.points > hp);
	}

	/**
	 * Casts every element of unit.items to GameState and returns true at the first one whose
	 * sourceId matches.
	 */
	private static boolean hasState(BattleUnit unit, int id) {
		for (Object s : unit.items) {
			if (((GameState) s).sourceId == id) {
				return true;
			}
		}
		return false;
	}
}
