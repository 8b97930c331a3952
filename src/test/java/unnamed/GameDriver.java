package unnamed;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import org.pelbelix.android.AppHost;
import org.pelbelix.android.device.AndroidDeviceDisplay;

import current.RPGMIDlet;

/**
 * Plays the running game by keys for the job tests. A key is tapped (down and up at once): the
 * canvas latches it until the game reads it, so each tap acts exactly once, and tap() returns
 * only after the game has read it. Before tapping, the tests wait until the screen that should
 * take the key is polling for it (idleIn) or until the state shows it (waitFor).
 */
final class GameDriver {

	static final long TIMEOUT = 60000;

	private static final int MARK = 0xFF123456;

	final AppHost host;

	private Thread gameThread;

	GameDriver(AppHost host) {
		this.host = host;
	}

	/** Starts the app and plays New Game up to the map, the opening message closed. */
	static GameDriver newGame() {
		GameDriver d = new GameDriver(AppHost.start());
		d.idleIn("TitleCanvas.showTitle");
		d.tap("FIRE");
		d.idleIn("TitleCanvas.menuLoop");
		d.tap("FIRE");
		d.closeMessage();
		d.waitFor("the map after the opening", d::mapIdle);
		return d;
	}

	void tap(String key) {
		int code = AppHost.KEYS.get(key);
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitFor(key + " read by the game", () -> latched() == 0 && RPGMIDlet.instance.gameTask.lastKey == 0);
	}

	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; game thread at: " + where());
			}
			host.waitMs(10);
		}
	}

	/** Waits until the game thread sleeps in the loop of method ("Class.method"). */
	void idleIn(String method) {
		waitFor("the loop of " + method, () -> method.equals(sleepingIn()));
	}

	/** The message box has shown all its text and waits for a key; a tap closes it. */
	void closeMessage() {
		idleIn("TextBlock.showText");
		tap("FIRE");
		waitFor("the message to close", () -> !inCall("TextBlock.showText"));
	}

	/** One step (or a turn) on the map; waits until the player stands still on (x, y). */
	void walk(String key, int x, int y) {
		waitFor("the map", this::mapIdle);
		tap(key);
		waitFor("the player on " + x + "," + y, () -> mapIdle() && player().tileX == x && player().tileY == y);
	}

	/** Walks from the start tile (7,10) up to (7,y) and turns right to the monster at (8,y). */
	BattleScreen startBattle(int y) {
		for (int row = 9; row >= y; row--) {
			walk("UP", 7, row);
		}
		walk("RIGHT", 7, y);
		waitFor("the map", this::mapIdle);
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
			Field f = player.getClass().getDeclaredField("tempFile");
			f.setAccessible(true);
			return Arrays.equals(Files.readAllBytes(Paths.get("src/main/assets", path)),
					Files.readAllBytes(((File) f.get(player)).toPath()));
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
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

	PushingMover player() {
		return GameScreen.instance.player;
	}

	/** The map runs its frames with no event or menu open and the player stands still. */
	boolean mapIdle() {
		GameScreen screen = GameScreen.instance;
		if (screen == null || screen.player == null) {
			return false;
		}
		String stack = Arrays.toString(gameThread().getStackTrace());
		PushingMover p = screen.player;
		return stack.contains("GameScreen.gameLoop") && !stack.contains("Trigger.dispatch")
				&& !stack.contains("GameScreen.runTransition") && !p.movingUp && !p.movingDown && !p.movingLeft
				&& !p.movingRight;
	}

	/** Whether the game thread is inside method ("Class.method"). */
	boolean inCall(String method) {
		for (StackTraceElement e : gameThread().getStackTrace()) {
			if (name(e).equals(method)) {
				return true;
			}
		}
		return false;
	}

	/** The game method whose loop the game thread sleeps in now, or null while it works. */
	String sleepingIn() {
		StackTraceElement[] stack = gameThread().getStackTrace();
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
		for (StackTraceElement e : gameThread().getStackTrace()) {
			b.append("\n    ").append(e);
		}
		return b.toString();
	}

	private static String name(StackTraceElement e) {
		String c = e.getClassName();
		return c.substring(c.lastIndexOf('.') + 1) + "." + e.getMethodName();
	}

	private Thread gameThread() {
		for (int tries = 0; gameThread == null && tries < 100; tries++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (Arrays.toString(t.getStackTrace()).contains("TitleCanvas.run")) {
					gameThread = t;
				}
			}
			host.waitMs(50);
		}
		if (gameThread == null) {
			fail("no game thread");
		}
		return gameThread;
	}

	private static int latched() {
		try {
			Field f = GameCanvas.class.getDeclaredField("latchedKeys");
			f.setAccessible(true);
			return f.getInt(RPGMIDlet.instance.gameTask);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
