package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

import current.RPGMIDlet;
import unnamed.GameBench.Out;

/** Battles started by a map event: the Dragon fells the hero, whose picture turns to the fallen one; the hero's attack. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllyStateTest {

	@Test
	public void fallenHeroGetsTheFallenPictureAndTheDefeatListRuns() throws Exception {
		GameBench.start();
		RPGMIDlet.instance.resourceLoader.recruitById(1);
		RPGMIDlet.instance.resourceLoader.addActiveById(1001001);
		Out map = new Out().event(0, 0, 0, 3, null);
		map.b(114).i(0).command(6).i(3).z(true).b(120).i(0);
		map.b(2).i(2).z(true).i(0).z(false).z(true).z(false).add().end();
		GameScreen screen = GameBench.map(map);
		Thread frame = GameBench.tickAsync();
		GameBench.waitFor("the command menu", () -> BattleScreen.instance != null && BattleScreen.instance.mode == 1
				&& BattleScreen.instance.menuState == 0 && BattleScreen.instance.keyRepeat > 3, 30000);
		BattleScreen battle = BattleScreen.instance;
		MenuItem hero = battle.allyUnits[0];
		Sprite standing = hero.sprite;
		GameBench.tap(GameBench.FIRE);
		GameBench.waitFor("the target choice", () -> battle.menuState == 1 && battle.keyRepeat > 3, 10000);
		GameBench.tap(GameBench.FIRE);
		GameBench.waitFor("the hero to fall", () -> hero.state == 2, 30000);
		GameBench.waitFor("the fallen picture", () -> hero.sprite != null && hero.sprite != standing, 2000);
		frame.join(30000);
		assertFalse(frame.isAlive());
		assertNull(GameBench.failure);
		assertTrue(battle.finished);
		assertTrue(screen.config.switchFlags[3]);
	}

	@Test
	public void attackWhoseEffectHasNoScriptStillFellsTheSlime() throws Exception {
		GameBench.start();
		RPGMIDlet.instance.resourceLoader.recruitById(1);
		RPGMIDlet.instance.resourceLoader.addActiveById(1001001);
		GameBench.file("text/Skill/1", new Out().utf("Attack").utf("").i(0).i(5).i(0).i(5).i(0).i(1).raw(new byte[42]).bytes());
		GameBench.file("text/EffectCollection/5", new Out().s(4).s(0).s(0).s(0).s(0).s(0).s(0).s(0).i(0).z(false).utf("fx.png").utf("").bytes());
		GameBench.map(new Out().event(0, 0, 0, 3, null).b(2).i(1).z(false).add().end());
		Thread frame = GameBench.tickAsync();
		GameBench.waitFor("the command menu", () -> BattleScreen.instance != null && BattleScreen.instance.mode == 1
				&& BattleScreen.instance.menuState == 0 && BattleScreen.instance.keyRepeat > 3, 30000);
		BattleScreen battle = BattleScreen.instance;
		GameBench.tap(GameBench.FIRE);
		GameBench.waitFor("the target choice", () -> battle.menuState == 1 && battle.keyRepeat > 3, 10000);
		GameBench.tap(GameBench.FIRE);
		GameBench.waitFor("the Slime to fall", () -> battle.enemyUnits[0].state == 2, 30000);
		GameBench.waitFor("the end of the battle", () -> {
			GameBench.tap(GameBench.FIRE);
			return !frame.isAlive();
		}, 30000);
		assertTrue(battle.finished);
	}
}
