/*
 * Builds small battles on a bench. Each test writes game data with GameBench.Out and loads a
 * one-event map whose event starts a battle with a given team. It runs that frame on its own
 * thread and steers the battle by tapping keys and polling BattleScreen fields. battle() must come
 * before key(), command() and finish(), which read BattleScreen.instance, and finish() pages
 * results until the frame thread ends. Errors raised on the frame thread show up in
 * GameBench.failure, which the tests require to be null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

import current.RPGMIDlet;
import unnamed.GameBench.Out;

/** Battles started by a map event, with a party and data built here; a lost battle turns switch 3 on. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllyStateTest {

	/**
	 * Item id the bag is stocked with; the same number goes to reserve and findSlotOne.
	 */
	private static final int POTION = 1101001;
	/**
	 * State id, written into item and skill data and matched against GameState.sourceId.
	 */
	private static final int POISON = 1;
	/**
	 * Key code tapped to move the battle's command cursor one step right.
	 */
	private static final int RIGHT = -4;

	/**
	 * Fights team 2 with FIRE on the command and then on the target, and waits for the hero's
	 * state to reach 2 and its sprite to be replaced. The battle must then end with switch 3 set.
	 */
	@Test
	public void fallenHeroGetsTheFallenPictureAndTheDefeatListRuns() throws Exception {
		GameBench.start();
		RPGMIDlet.instance.partyManager.recruitById(1);
		RPGMIDlet.instance.partyManager.addActiveById(1001001);
		GameScreen screen = map(2);
		Thread frame = battle();
		BattleScreen battle = BattleScreen.instance;
		BattleUnit hero = battle.allyUnits[0];
		Sprite standing = hero.sprite;
		GameBench.tap(GameBench.FIRE);
		// The wait also requires keyRepeat above 3, the same threshold key() waits for before it
		// taps.
		GameBench.waitFor("the target choice", () -> battle.menuState == 1 && battle.keyRepeat > 3, 10000);
		GameBench.tap(GameBench.FIRE);
		GameBench.waitFor("the hero to fall", () -> hero.state == 2, 30000);
		// standing was captured before the fall and is compared by identity, so any new sprite
		// object counts as the fallen picture.
		GameBench.waitFor("the fallen picture", () -> hero.sprite != null && hero.sprite != standing, 2000);
		frame.join(30000);
		assertFalse(frame.isAlive());
		assertNull(GameBench.failure);
		assertTrue(battle.finished);
		assertTrue(screen.config.switchFlags[3]);
	}

	/**
	 * Replaces skill 1 and effect collection 5 with records written here, then fights team 1 with
	 * one attack. The first enemy must fall and the battle must finish without an error on the
	 * frame thread.
	 */
	@Test
	public void attackWhoseEffectHasNoScriptStillFellsTheSlime() throws Exception {
		GameBench.start();
		RPGMIDlet.instance.partyManager.recruitById(1);
		RPGMIDlet.instance.partyManager.addActiveById(1001001);
		GameBench.file("text/Skill/1", new Out().utf("Attack").utf("").i(0).i(5).i(0).i(5).i(0).i(1).raw(new byte[42]).bytes());
		GameBench.file("text/EffectCollection/5", new Out().s(4).s(0).s(0).s(0).s(0).s(0).s(0).s(0).i(0).z(false).utf("fx.png").utf("").bytes());
		map(1);
		Thread frame = battle();
		BattleScreen battle = BattleScreen.instance;
		key(GameBench.FIRE, "the target choice", () -> battle.menuState == 1);
		key(GameBench.FIRE, "the round", () -> battle.mode != 1);
		GameBench.waitFor("the Slime to fall", () -> battle.enemyUnits[0].state == 2, 30000);
		finish(frame, battle);
		assertTrue(battle.finished);
	}

	/**
	 * Calls BattleScene's stat changes directly, without a running battle. The hero's baseMaxMp
	 * must rise by the step of 5 while baseStrength stays the same, and changeSelectedStats must
	 * give the fresh monster Hero baseMaxMp 5 and leave its baseStrength at 0.
	 */
	@Test
	public void statChangesOfBattleEventsChangeOnlyTheirStat() throws Exception {
		GameBench.start();
		RPGMIDlet.instance.partyManager.recruitById(1);
		Hero hero = RPGMIDlet.instance.partyManager.findById(1001001);
		BattleScreen battle = new BattleScreen(GameBench.canvas, GameBench.canvas.graphics(), new int[] { 1 });
		battle.enemyUnits = new BattleUnit[] { new BattleUnit() };
		Hero monster = battle.enemyUnits[0].stats = new Hero();
		BattleScene scene = new BattleScene(0);
		scene.actorId = hero.level;
		scene.statMode = 1;
		scene.step = 5;
		int attack = hero.baseMaxMp;
		int agility = hero.baseStrength;
		scene.changeStats();
		assertEquals(attack + 5, hero.baseMaxMp);
		assertEquals(agility, hero.baseStrength);
		scene.changeSelectedStats();
		assertEquals(5, monster.baseMaxMp);
		assertEquals(0, monster.baseStrength);
	}

	@Test
	public void reviveByItemOrSkillGivesTheFallenHeroTheirStates() throws Exception {
		GameBench.start();
		// Item 1101002 and skill 3 (the heroes' only skill) raise a fallen ally with 30 points and Poison.
		GameBench.file("text/1101002", new Out().i(1101002).b(0).utf("Revive").utf("").b(0).i(0).s(30).s(0).s(0).s(0)
				.s(0).s(0).s(0).s(0).s(0).s(0).s(0).s(99).s(0).s(10).z(true).b(3).b(0).z(false).b(0).b(1).i(POISON).b(100)
				.b(0).bytes());
		Out raise = new Out().utf("Raise").utf("").i(0).i(3).i(0).i(0).i(0).i(-30);
		for (int i = 0; i < 10; i++) {
			raise.i(0);
		}
		GameBench.file("text/Skill/3", raise.b(1).i(POISON).b(100).b(0).bytes());
		// fallen is hero 1001001, which the loop expects to find in allyUnits[0].
		Hero fallen = twoHeroes();
		// One revive item is reserved; the item pass (kind 2) uses it.
		RPGMIDlet.instance.dataLoader.reserve(1101002, 1);
		map(1);
		// kind 2 runs first, then kind 1: list = kind + 1 gives menu state 3 for the item list and
		// 2 for the skill list, as the other battle tests expect.
		for (int kind = 2; kind >= 1; kind--) {
			// Reset on each pass because the previous pass revived the hero.
			fallen.points = 0;
			Thread frame = battle();
			BattleScreen battle = BattleScreen.instance;
			int list = kind + 1;
			command(kind, "the list", () -> battle.menuState == list);
			key(GameBench.FIRE, "the target choice", () -> battle.menuState == 1);
			key(GameBench.FIRE, "the round", () -> battle.mode != 1);
			GameBench.waitFor("the next round", () -> battle.mode == 1, 30000);
			assertTrue(fallen.points > 0);
			assertTrue(hasState(battle.allyUnits[0], POISON));
			// Command 3 escapes, which ends the battle so the next pass can start a new one.
			command(3, "the escape", () -> battle.mode != 1);
			finish(frame, battle);
		}
	}

	/**
	 * For commands 3 and then 4, the first hero picks a Potion and the second hero then picks that
	 * command. While the choice is pending the bag holds 1, and afterwards it must hold 2 again.
	 */
	@Test
	public void itemChosenBeforeEscapeOrAutoGoesBackToTheBag() throws Exception {
		GameBench.start();
		twoHeroes();
		DataCache bag = RPGMIDlet.instance.dataLoader;
		bag.reserve(POTION, 2);
		map(1);
		for (int last = 3; last <= 4; last++) {
			Thread frame = battle();
			BattleScreen battle = BattleScreen.instance;
			command(2, "the item list", () -> battle.menuState == 3);
			key(GameBench.FIRE, "the target choice", () -> battle.menuState == 1);
			key(GameBench.FIRE, "the second hero's turn", () -> battle.actorIndex == 1 && battle.menuState == 0);
			// Index 1 of findSlotOne's result is compared as the Potion count; the pending choice
			// has already taken one out.
			assertEquals(1, bag.findSlotOne(POTION)[1]);
			command(last, "the round", () -> battle.mode != 1);
			assertEquals(2, bag.findSlotOne(POTION)[1]);
			finish(frame, battle);
		}
	}

	/**
	 * A Potion is picked, then a state is forced on the hero before the round runs, so the hero
	 * never gets to use it. The battle is lost (switch 3 is set), and the bag must still hold 2.
	 */
	@Test
	public void disabledHeroGetsNoItemBackInLaterRounds() throws Exception {
		GameBench.start();
		RPGMIDlet.instance.partyManager.recruitById(1);
		RPGMIDlet.instance.partyManager.addActiveById(1001001);
		DataCache bag = RPGMIDlet.instance.dataLoader;
		bag.reserve(POTION, 2);
		GameScreen screen = map(1);
		Thread frame = battle();
		BattleScreen battle = BattleScreen.instance;
		BattleUnit hero = battle.allyUnits[0];
		command(2, "the item list", () -> battle.menuState == 3);
		key(GameBench.FIRE, "the target choice", () -> battle.menuState == 1);
		// Before the Potion is used, a state disables the hero for good and takes 20 points each of its turns.
		GameState.applyStates(hero, null, null, new int[] { POISON }, null);
		// applyStates is expected to append the new state as the last element of hero.items; the
		// lines below overwrite that state's fields.
		GameState state = (GameState) hero.items.lastElement();
		state.targetId = 1;
		state.chanceF = 0;
		state.valueC = -20;
		key(GameBench.FIRE, "the round", () -> battle.mode != 1);
		finish(frame, battle);
		assertTrue(screen.config.switchFlags[3]);
		assertEquals(2, bag.findSlotOne(POTION)[1]);
	}

	/** The hero, and as hero 1001002 a copy of its records, in the party; returns the hero. */
	private static Hero twoHeroes() throws Exception {
		// Copies hero 1001001's Hero and Lv records from the source assets under id 1001002, so
		// both party members share the same data.
		for (String kind : new String[] { "Hero/", "Lv/" }) {
			GameBench.file("text/" + kind + "1001002", Files.readAllBytes(Paths.get("src/main/assets/text/" + kind + "1001001")));
		}
		PartyManager party = RPGMIDlet.instance.partyManager;
		// recruitById(i) is paired with addActiveById(1001000 + i): 1 gives 1001001 and 2 gives
		// 1001002.
		for (int i = 1; i <= 2; i++) {
			party.recruitById(i);
			party.addActiveById(1001000 + i);
		}
		return party.findById(1001001);
	}

	/** A map whose event starts a battle with the team and turns switch 3 on when it is lost. */
	private static GameScreen map(int team) throws Exception {
		// Only team varies between callers; the rest of the event record is the same in every
		// test.
		Out map = new Out().event(0, 0, 0, 3, null);
		map.b(114).i(0).command(6).i(3).z(true).b(120).i(0);
		map.b(2).i(team).z(true).i(0).z(false).z(true).z(false).add().end();
		return GameBench.map(map);
	}

	/** Runs a frame of the map's events, which starts the battle, and waits for the command menu. */
	private static Thread battle() throws Exception {
		// Cleared first, so the wait below sees the BattleScreen this frame creates and not one
		// left over from an earlier battle.
		BattleScreen.instance = null;
		// The frame runs on its own thread because it only returns when the battle is over;
		// callers join it in finish() or directly.
		Thread frame = GameBench.tickAsync();
		GameBench.waitFor("the command menu", () -> BattleScreen.instance != null && BattleScreen.instance.mode == 1
				&& BattleScreen.instance.menuState == 0 && BattleScreen.instance.keyRepeat > 3, 30000);
		return frame;
	}

	/** Taps the key once the battle takes keys, then waits until then holds. */
	private static void key(int code, String what, BooleanSupplier then) throws InterruptedException {
		// Waits for keyRepeat above 3 before each tap, the same threshold battle() requires.
		GameBench.waitFor("the battle to take keys", () -> BattleScreen.instance.keyRepeat > 3, 10000);
		GameBench.tap(code);
		GameBench.waitFor(what, then, 10000);
	}

	/** Moves the command cursor right to index and picks that command. */
	private static void command(int index, String what, BooleanSupplier then) throws InterruptedException {
		BattleScreen battle = BattleScreen.instance;
		// Only moves right: if index is left of the cursor, the loop does nothing and FIRE picks
		// the current command.
		while (battle.commandIndex < index) {
			// at is copied into an effectively final local so the lambda can compare against it.
			int at = battle.commandIndex;
			key(RIGHT, "the cursor to move", () -> battle.commandIndex == at + 1);
		}
		key(GameBench.FIRE, what, then);
	}

	/** Pages through the result lines of a won battle until the battle's frame has ended. */
	private static void finish(Thread frame, BattleScreen battle) throws InterruptedException {
		// A 60-second deadline bounds the loop; if it is reached, the assertion below fails.
		long end = System.currentTimeMillis() + 60000;
		while (frame.isAlive() && System.currentTimeMillis() < end) {
			// FIRE is tapped only in mode 3 while the battle is unfinished and taking keys, so
			// taps are not sent while the battle is in another mode.
			if (battle.mode == 3 && !battle.finished && battle.keyRepeat > 3) {
				GameBench.tap(GameBench.FIRE);
			}
			// join(100) paces the polling and returns early once the frame ends.
			frame.join(100);
		}
		assertFalse(frame.isAlive());
		assertNull(GameBench.failure);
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
