package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import org.microemu.android.AppHost;
import org.microemu.android.MicroEmulatorService;
import org.microemu.android.device.AndroidDeviceDisplay;

import current.RPGMIDlet;

/**
 * Plays the running game by keys for the game tests and reads back its state. A key is tapped
 * (down and up at once): the canvas latches it until the game reads it, so each tap acts exactly
 * once, and tap() returns only after the game has read it. Before tapping, the tests wait until
 * the screen that should take the key is polling for it (idleIn) or until the state shows it
 * (waitFor). The game's thread is the one running TitleCanvas.run.
 */
final class GameDriver {

	static final long TIMEOUT = 60000;

	private static final int MARK = 0xFF123456;

	final AppHost host;

	private Thread gameThread;

	private GameDriver() {
		host = AppHost.start();
	}

	static GameDriver start() {
		return new GameDriver();
	}

	/** Starts the app and plays New Game up to the map, the opening message closed. */
	static GameDriver newGame() {
		GameDriver d = start();
		d.titleMenu(0);
		d.closeMessage();
		d.waitFor("the map after the opening", () -> d.onMap() && switchOn(0));
		return d;
	}

	/** From the start of the app: a key on the title, then the menu row at that index. */
	void titleMenu(int row) {
		idleIn("TitleCanvas.showTitle");
		host.titleMenu();
		idleIn("TitleCanvas.menuLoop");
		for (int i = 1; i <= row; i++) {
			int next = i;
			tap("DOWN");
			waitFor("menu row " + next, () -> title().menuIndex == next);
		}
		tap("FIRE");
	}

	/**
	 * Ends this run of the app: the activity and the service are destroyed. A phone ends the
	 * process with them; here the run's game thread is stopped instead, so that the next run in
	 * this JVM has the game's statics to itself.
	 */
	void endRun() {
		host.controller.pause().stop().destroy();
		host.serviceController.destroy();
		if (GameScreen.instance != null) {
			GameScreen.instance.running = false;
		}
		title().running = false;
		waitFor("the end of the game thread", () -> !gameThread.isAlive());
	}

	void tap(String key) {
		int code = AppHost.KEYS.get(key);
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitFor(key + " read by the game", () -> latched() == 0 && title().lastKey == 0);
	}

	void waitFor(String what, BooleanSupplier condition) {
		try {
			host.waitFor(condition, TIMEOUT);
		} catch (AssertionError e) {
			fail("timed out waiting for " + what + "; game thread at: " + where());
		}
	}

	/** Waits until the game thread sleeps in the loop of method ("Class.method"). */
	void idleIn(String method) {
		waitFor("the loop of " + method, () -> method.equals(sleepingIn()));
	}

	boolean messageShows() {
		return inCall("TextBlock.showText");
	}

	/**
	 * Closes the message that shows with FIRE. A tap while the text still appears only shows the
	 * rest of it, so FIRE is tapped again while the message stays.
	 */
	void closeMessage() {
		idleIn("TextBlock.showText");
		tapUntil("FIRE", "the message to close", () -> !messageShows());
	}

	/** Taps each key on the map; each moves or turns the player. Waits until the player stands still. */
	void walk(String... keys) {
		for (String key : keys) {
			PushingMover p = player();
			int x = p.tileX, y = p.tileY, facing = p.state;
			tap(key);
			waitFor("a step or turn after " + key, () -> p.tileX != x || p.tileY != y || p.state != facing
					|| p.moveProgress != 0 || messageShows());
			// The player turns before its step begins: after a frame the key's handling is over.
			frames(1);
			waitFor("the step after " + key, () -> onMap() || messageShows());
		}
	}

	/** Taps a key that should change nothing on the map, giving the game time to read it. */
	void bump(String key) {
		tap(key);
		host.waitMs(1500);
		waitFor("the map", this::onMap);
	}

	/** FIRE towards what the player faces, then waits for the message it shows. */
	void talk() {
		tap("FIRE");
		waitFor("a message", this::messageShows);
	}

	/** Walks from the start tile (7,10) up onto the touch tile (7,3) and waits for map 30. */
	void toMap30() {
		walk("UP", "UP", "UP", "UP", "UP", "UP", "UP");
		waitFor("map 30", () -> mapId() == 30 && onMap());
	}

	/** Walks from the start tile (7,10) up to (7,y) and turns right to the monster at (8,y). */
	BattleScreen startBattle(int y) {
		for (int row = 9; row >= y; row--) {
			walk("UP");
		}
		walk("RIGHT");
		assertEquals("7," + y, player().tileX + "," + player().tileY);
		waitFor("the map", this::onMap);
		tap("FIRE");
		waitFor("the command menu", () -> battle() != null && battle().mode == 1 && battle().menuState == 0);
		return battle();
	}

	BattleScreen battle() {
		return BattleScreen.instance;
	}

	/** A key for the battle screen, which reads keys only after some frames without one. */
	void battleKey(String key) {
		waitFor("the battle to take keys", () -> battle().keyRepeat > 3);
		tap(key);
	}

	/** Moves the command bar cursor right to index and picks that command. */
	void command(int index) {
		BattleScreen b = battle();
		while (b.commandIndex != index) {
			int at = b.commandIndex;
			battleKey("RIGHT");
			waitFor("the command cursor to move", () -> b.commandIndex == at + 1);
		}
		battleKey("FIRE");
	}

	/** Whether a player of the game (a MidiAudioPlayer) plays the sound asset at path. */
	static boolean plays(Player player, String path) {
		if (player == null) {
			return false;
		}
		try {
			return Arrays.equals(Files.readAllBytes(Paths.get("src/main/assets", path)),
					Files.readAllBytes(copy(player).toPath()));
		} catch (NoSuchFileException e) {
			// A closed player has deleted its copy.
			return false;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The temp file into which a MidiAudioPlayer copied its sound. */
	static File copy(Player player) {
		try {
			Field f = player.getClass().getDeclaredField("tempFile");
			f.setAccessible(true);
			return (File) f.get(player);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The volume of STREAM_MUSIC, which the game's players play on. */
	static int musicVolume() {
		return ((AudioManager) MicroEmulatorService.context.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * For the system menu (GameMenu), which drops a key read within three frames of the last one
	 * it took: taps key after five frames and until changed() holds.
	 */
	void tapUntil(String key, String what, BooleanSupplier changed) {
		for (int i = 0; i < 5 && !changed.getAsBoolean(); i++) {
			frames(5);
			tap(key);
			long end = System.currentTimeMillis() + 3000;
			while (!changed.getAsBoolean() && System.currentTimeMillis() < end) {
				host.waitMs(10);
			}
		}
		waitFor(what, changed);
	}

	/** Waits until the game has shown n frames: each flush paints over a mark left on the screen. */
	void frames(int n) {
		Bitmap screen = screen();
		for (int i = 0; i < n; i++) {
			synchronized (screen) {
				screen.setPixel(0, 0, MARK);
			}
			waitFor("a frame", () -> {
				synchronized (screen) {
					return screen.getPixel(0, 0) != MARK;
				}
			});
		}
	}

	private Bitmap screen() {
		return ((AndroidDeviceDisplay) host.service.getEmulatorContext().getDeviceDisplay()).getScreen();
	}

	/** The topmost row of the game area showing the colour rgb, or -1. */
	int topOf(int rgb) {
		return topOf(p -> p == rgb);
	}

	int topOf(IntPredicate rgb) {
		Bitmap screen = screen();
		int[] pixels = new int[176 * 200];
		synchronized (screen) {
			screen.getPixels(pixels, 0, 176, TitleCanvas.originX, TitleCanvas.originY, 176, 200);
		}
		for (int i = 0; i < pixels.length; i++) {
			if (rgb.test(pixels[i] & 0xFFFFFF)) {
				return i / 176;
			}
		}
		return -1;
	}

	boolean shows(int rgb) {
		return topOf(rgb) >= 0;
	}

	boolean shows(IntPredicate rgb) {
		return topOf(rgb) >= 0;
	}

	static TitleCanvas title() {
		return RPGMIDlet.instance == null ? null : RPGMIDlet.instance.gameTask;
	}

	/** The title's menu shows: no game runs, the title scene is built and the menu loop reads keys. */
	boolean titleMenuShows() {
		TitleCanvas t = title();
		return t != null && GameScreen.instance == null && t.layers != null && t.selectSprite.isVisible()
				&& inCall("TitleCanvas.menuLoop");
	}

	static PushingMover player() {
		return GameScreen.instance == null ? null : GameScreen.instance.player;
	}

	static int mapId() {
		return GameScreen.instance.level.stageIndex;
	}

	static boolean switchOn(int index) {
		return GameScreen.instance.config.switchFlags[index];
	}

	/** The map runs and waits for keys: the player stands still and nothing else holds the game thread. */
	boolean onMap() {
		PushingMover p = player();
		if (p == null || p.moveProgress != 0 || p.movingUp || p.movingDown || p.movingLeft || p.movingRight) {
			return false;
		}
		StackTraceElement[] stack = stack();
		return runs(stack, "GameScreen.gameLoop") && !runs(stack, "Trigger.dispatch") && !runs(stack, "GameScreen.openMenu")
				&& !runs(stack, "ViewBase.wipeOut") && !runs(stack, "PushingMover.acquirePushTarget")
				&& !runs(stack, "PushingMover.triggerEncounter");
	}

	/** The text box with that text among the map's events, their pages and branches. */
	static TextBlock textBlock(String text) {
		for (Object event : GameScreen.instance.level.events) {
			for (Object trigger : ((GameEvent) event).triggers) {
				TextBlock found = find(((Trigger) trigger).actions, text);
				if (found != null) {
					return found;
				}
			}
		}
		throw new AssertionError("no message " + text + " on map " + mapId());
	}

	private static TextBlock find(Vector actions, String text) {
		if (actions == null) {
			return null;
		}
		for (Object action : actions) {
			TextBlock found = null;
			if (action instanceof TextBlock && ((TextBlock) action).text.equals(text)) {
				found = (TextBlock) action;
			} else if (action instanceof ConditionalBranch) {
				found = find(((ConditionalBranch) action).trueList, text);
				if (found == null) {
					found = find(((ConditionalBranch) action).falseList, text);
				}
			} else if (action instanceof OptionMenu) {
				for (Vector branch : ((OptionMenu) action).branches) {
					if (found == null) {
						found = find(branch, text);
					}
				}
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits until the game shows a message and the text box with that text is the one laid out. */
	void waitForMessage(String text) {
		TextBlock block = textBlock(text);
		waitFor("the message " + text, () -> messageShows() && shown(block));
	}

	/** Whether the text box has been put on the screen (showText lays out its rows). */
	static boolean shown(TextBlock block) {
		return block.row0Y != 0;
	}

	/** The event of the map that stands at that tile. */
	static Actor eventAt(int x, int y) {
		for (Object event : GameScreen.instance.level.events) {
			Actor actor = ((GameEvent) event).data;
			if (actor.tileX == x && actor.tileY == y) {
				return actor;
			}
		}
		throw new AssertionError("no event at " + x + "," + y);
	}

	/** Whether the game thread is inside method ("Class.method"). */
	boolean inCall(String method) {
		return runs(stack(), method);
	}

	private static boolean runs(StackTraceElement[] stack, String method) {
		for (StackTraceElement e : stack) {
			if (name(e).equals(method)) {
				return true;
			}
		}
		return false;
	}

	/** The game method whose loop the game thread sleeps in now, or null while it works. */
	String sleepingIn() {
		StackTraceElement[] stack = stack();
		boolean sleeping = false;
		for (StackTraceElement e : stack) {
			String n = name(e);
			if (n.equals("Thread.sleep") || n.equals("Thread.sleep0") || n.equals("TitleCanvas.pause")) {
				sleeping = true;
			} else if (sleeping && e.getClassName().startsWith("unnamed.")) {
				return n;
			} else if (!e.getClassName().startsWith("java.")) {
				return null;
			}
		}
		return null;
	}

	String where() {
		StringBuilder b = new StringBuilder();
		for (StackTraceElement e : stack()) {
			b.append("\n    ").append(e);
		}
		return b.toString();
	}

	private static String name(StackTraceElement e) {
		String c = e.getClassName();
		return c.substring(c.lastIndexOf('.') + 1) + "." + e.getMethodName();
	}

	/** What this run's game thread runs now (empty before it starts and after it ends). */
	private StackTraceElement[] stack() {
		if (gameThread == null) {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				if (runs(t.getValue(), "TitleCanvas.run")) {
					gameThread = t.getKey();
				}
			}
		}
		return gameThread == null ? new StackTraceElement[0] : gameThread.getStackTrace();
	}

	private static int latched() {
		try {
			Field f = GameCanvas.class.getDeclaredField("latchedKeys");
			f.setAccessible(true);
			return f.getInt(title());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
