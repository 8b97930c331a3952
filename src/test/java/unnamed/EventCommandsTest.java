/*
 * Each test builds a map with GameBench.Out, loads it with GameBench.map and runs frames of map
 * events with GameBench.tick. It then checks event positions, switches, self switches, hero tags
 * or audio players. A frame that blocks is run with tickAsync on another thread and joined, and
 * GameBench.failure is checked for errors raised there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import javax.microedition.media.MidiAudioPlayer;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import current.RPGMIDlet;
import unnamed.GameBench.Out;

/** Commands of a map event that runs by itself, one frame of the map's events each, and moves on the map. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventCommandsTest {

	/**
	 * A fresh bench for each test, since every test loads its own map and data.
	 */
	@Before
	public void setUp() throws Exception {
		GameBench.start();
	}

	/**
	 * One frame moves event 1 from tile 5,5 to 2,5: three tiles left is 48 pixels, 16 per tile.
	 * The flag map's mark on row 5 moves from column 5 to column 2, so flagMap is indexed [y][x].
	 */
	@Test
	public void moveRouteMovesTheEventItNames() throws Exception {
		Out map = new Out().event(0, 0, 0, 3, null);
		map.b(103).b(107).b(2).b(107).b(2).b(107).b(9).b(-1).b(0).b(9).i(1).z(false).z(false).add().end();
		map.event(1, 5, 5, 0, "npc_talk.png").end();
		GameScreen screen = GameBench.map(map);
		Actor npc = ((GameEvent) screen.level.events.elementAt(1)).data;
		int x = npc.getX();
		int y = npc.getY();
		GameBench.tick();
		assertEquals(2, npc.tileX);
		assertEquals(5, npc.tileY);
		assertEquals(1, screen.level.flagMap[5][2]);
		assertEquals(0, screen.level.flagMap[5][5]);
		assertEquals(x - 48, npc.getX());
		assertEquals(y, npc.getY());
	}

	/**
	 * Event 1 at 4,10 must end the first frame at 3,10. The walker placed at 10,10 must be at
	 * 11,10 three frames later. Both move along row 10 only.
	 */
	@Test
	public void movingAwayFromThePlayerOnItsRowGoesSideways() throws Exception {
		Out map = new Out().event(0, 0, 0, 3, null);
		map.b(103).b(107).b(6).b(9).i(1).z(false).z(false).add().end();
		map.event(1, 4, 10, 0, "npc_talk.png").end();
		map.walker(2, 10, 10, false, false, 6).end();
		GameScreen screen = GameBench.map(map);
		GameBench.tick();
		Actor npc = ((GameEvent) screen.level.events.elementAt(1)).data;
		assertEquals("3,10", npc.tileX + "," + npc.tileY);
		for (int frame = 0; frame < 3; frame++) {
			GameBench.tick();
		}
		Actor walker = ((GameEvent) screen.level.events.elementAt(2)).data;
		assertEquals("11,10", walker.tileX + "," + walker.tileY);
	}

	/**
	 * Four frames move the walker from 5,5 to 5,4, and its pixel y drops by the full 16 of one
	 * tile.
	 */
	@Test
	public void routeStepOfAnEventThatGoesThroughMovesOneWholeTile() throws Exception {
		GameScreen screen = GameBench.map(new Out().walker(0, 5, 5, true, false, 0).end());
		Actor npc = ((GameEvent) screen.level.events.elementAt(0)).data;
		int y = npc.getY();
		for (int frame = 0; frame < 4; frame++) {
			GameBench.tick();
		}
		assertEquals("5,4", npc.tileX + "," + npc.tileY);
		assertEquals(y - 16, npc.getY());
	}

	/**
	 * The player goes up to row 0, then tries to move right into the block at 8,0, which
	 * acquirePushTarget must take as its push target. While carrying it, moveUp must refuse and
	 * the player must stay at 7,0.
	 */
	@Test
	public void carryingABlockOnTheTopRowThePlayerCannotGoUp() throws Exception {
		GameScreen screen = GameBench.map(new Out().walker(0, 8, 0, false, true).end());
		PushingMover player = screen.player;
		while (player.tileY > 0) {
			// assertTrue ends the loop with a failure if a step up is refused before row 0.
			assertTrue(player.moveUp());
		}
		player.moveRight();
		player.acquirePushTarget();
		assertEquals(screen.level.events.elementAt(0), player.pushedTarget);
		assertFalse(player.moveUp());
		assertEquals("7,0", player.tileX + "," + player.tileY);
	}

	/**
	 * With the four characters of "abcd" and the 500 written after them, the single frame must
	 * take at least 1500 ms of wall time.
	 */
	@Test
	public void messageWaitsItsDelayBeforeEachCharacter() throws Exception {
		Out map = new Out().event(0, 0, 0, 3, null);
		map.command(41).z(true).add();
		map.command(1).b(0).utf("abcd").i(500).z(false).i(0).i(0).add().end();
		GameBench.map(map);
		long start = System.currentTimeMillis();
		GameBench.tick();
		assertTrue(System.currentTimeMillis() - start >= 1500);
	}

	/**
	 * The first recruited hero is read from items and taken as 1001001, the id the command is
	 * given along with 2. After one frame, the hero's tags must contain "2".
	 */
	@Test
	public void commandElevenTeachesTheHeroASkill() throws Exception {
		RPGMIDlet.instance.partyManager.recruitById(1);
		Hero hero = (Hero) RPGMIDlet.instance.partyManager.items.elementAt(0);
		assertFalse(hero.getTags().contains("2"));
		Out map = new Out().event(0, 0, 0, 3, null);
		map.b(11).i(1001001).i(2).add().end();
		GameBench.map(map);
		GameBench.tick();
		assertTrue(hero.getTags().contains("2"));
	}

	@Test
	public void commonEventRuns() throws Exception {
		GameBench.file("text/ce7", new Out().b(0).s(-1).command(6).i(5).z(true).add().bytes());
		Out map = new Out().event(0, 0, 0, 3, null);
		map.command(45).i(7).add().end();
		GameScreen screen = GameBench.map(map);
		GameBench.tick();
		assertTrue(screen.config.switchFlags[5]);
	}

	/**
	 * Each of four events sets self switches 0 to 3 and then clears the one equal to its slot.
	 * After one frame, each event must hold every bit but its own; for example, event 2 keeps 0, 1
	 * and 3.
	 */
	@Test
	public void clearingASelfSwitchClearsOnlyThatOne() throws Exception {
		Out map = new Out();
		for (int slot = 0; slot < 4; slot++) {
			map.event(slot, slot, 0, 3, null);
			for (int bit = 0; bit < 4; bit++) {
				map.command(8).i(bit).z(true).add();
			}
			map.command(8).i(slot).z(false).add().end();
		}
		GameScreen screen = GameBench.map(map);
		GameBench.tick();
		for (int slot = 0; slot < 4; slot++) {
			GameEvent event = (GameEvent) screen.level.events.elementAt(slot);
			for (int bit = 0; bit < 4; bit++) {
				assertEquals("event " + slot + ", self switch " + bit, bit != slot, event.hasSelfSwitch(bit));
			}
		}
	}

	@Test
	public void soundEffectPlays() throws Exception {
		// Gives every media source a 60-second duration and no preparation delay in the shadow, so
		// the effect player can prepare and start any source it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Out map = new Out().event(0, 0, 0, 3, null);
		map.command(12).i(1).utf("battle.mid").add().end();
		GameBench.map(map);
		// Set after the map loads and before the frame runs, so the effect command sees sound
		// turned on.
		OptionsMenu.soundEnabled = true;
		Thread frame = GameBench.tickAsync();
		// Polled while the frame thread is still running, so the effect can be caught in the
		// started state.
		GameBench.waitFor("the sound effect", () -> Level.effectPlayer != null && Level.effectPlayer.getState() == Player.STARTED, 10000);
		// The copy's File is taken while the effect is live, and is checked after the frame ends.
		File copy = GameDriver.copy(Level.effectPlayer);
		frame.join(10000);
		assertFalse(frame.isAlive());
		assertNull(GameBench.failure);
		// The closed effect's copy is deleted and its player hears no more broadcasts.
		assertFalse(copy.exists());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(MidiAudioPlayer.APP_STOP)));
	}
}
