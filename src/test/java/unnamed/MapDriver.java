package unnamed;

import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.pelbelix.android.AppHost;

import current.RPGMIDlet;

/**
 * Starts the app and drives its game by keys, reading back the game's state for the tests of the
 * map's jobs. The game's thread is the one running TitleCanvas.run that this run of the app started.
 */
final class MapDriver {

	final AppHost host;
	private final Set<Thread> earlierRuns;

	private MapDriver() {
		earlierRuns = new HashSet<Thread>(gameThreads().keySet());
		host = AppHost.start();
	}

	static MapDriver start() {
		return new MapDriver();
	}

	/** The game's threads (each run of the app starts one) with what each runs now. */
	private static Map<Thread, StackTraceElement[]> gameThreads() {
		Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
		threads.values().removeIf(stack -> !runs(stack, "TitleCanvas.run"));
		return threads;
	}

	/** What this run's game thread runs now (empty before it starts and after it ends). */
	private StackTraceElement[] gameStack() {
		Map<Thread, StackTraceElement[]> threads = gameThreads();
		threads.keySet().removeAll(earlierRuns);
		return threads.isEmpty() ? new StackTraceElement[0] : threads.values().iterator().next();
	}

	private static boolean runs(StackTraceElement[] stack, String method) {
		for (StackTraceElement frame : stack) {
			String name = frame.getClassName();
			if ((name.substring(name.lastIndexOf('.') + 1) + "." + frame.getMethodName()).equals(method)) {
				return true;
			}
		}
		return false;
	}

	/** Whether this run's game thread is inside that method ("Class.method"). */
	boolean inGameThread(String method) {
		return runs(gameStack(), method);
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
		waitFor("the end of the game thread", () -> gameStack().length == 0, 30000);
	}

	void waitFor(String what, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			host.waitMs(50);
		}
	}

	/** A short key press: the game reads it from the latched key states. */
	void tap(String key) {
		int code = AppHost.KEYS.get(key);
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		host.waitMs(20);
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	static TitleCanvas title() {
		return RPGMIDlet.instance == null ? null : RPGMIDlet.instance.gameTask;
	}

	/** The title's menu shows: no game runs, the title scene is built and the menu loop reads keys. */
	boolean titleMenuShows() {
		TitleCanvas t = title();
		return t != null && GameScreen.instance == null && t.layers != null && t.selectSprite.isVisible()
				&& inGameThread("TitleCanvas.menuLoop");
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
		StackTraceElement[] stack = gameStack();
		return runs(stack, "GameScreen.gameLoop") && !runs(stack, "Trigger.dispatch") && !runs(stack, "GameScreen.runTransition")
				&& !runs(stack, "ViewBase.wipeOut") && !runs(stack, "PushingMover.acquirePushTarget");
	}

	boolean messageShows() {
		return inGameThread("TextBlock.showText");
	}

	/** From the start of the app: a key on the title, then the menu row at that index. */
	void titleMenu(int row) {
		waitFor("the title", () -> title() != null && inGameThread("TitleCanvas.showTitle") && !title().selectSprite.isVisible(), 30000);
		tap("FIRE");
		waitFor("the title menu", this::titleMenuShows, 10000);
		for (int i = 1; i <= row; i++) {
			int next = i;
			tap("DOWN");
			waitFor("menu row " + next, () -> title().menuIndex == next, 5000);
		}
		tap("FIRE");
	}

	/** New Game, then closes the opening message: the player stands at the start. */
	void newGame() {
		titleMenu(0);
		waitFor("the opening message", this::messageShows, 30000);
		closeMessage();
		waitFor("the map", () -> onMap() && switchOn(0), 10000);
	}

	/**
	 * Closes the message that shows now with FIRE. A press while the text still appears only
	 * shows the rest of it, so FIRE is pressed again while the message stays.
	 */
	void closeMessage() {
		host.waitMs(1000);
		for (int i = 0; i < 5 && messageShows(); i++) {
			tap("FIRE");
			long end = System.currentTimeMillis() + 3000;
			while (messageShows() && System.currentTimeMillis() < end) {
				host.waitMs(50);
			}
		}
		if (messageShows()) {
			throw new AssertionError("the message does not close");
		}
	}

	/** Presses each key on the map; each moves or turns the player. Waits until the player stands still. */
	void walk(String... keys) {
		for (String key : keys) {
			PushingMover p = player();
			int x = p.tileX, y = p.tileY, facing = p.state;
			tap(key);
			waitFor("a step or turn after " + key, () -> p.tileX != x || p.tileY != y || p.state != facing
					|| p.moveProgress != 0 || messageShows(), 10000);
			waitFor("the step after " + key, () -> onMap() || messageShows(), 10000);
		}
	}

	/** Presses a key that should change nothing on the map, giving the game time to read it. */
	void bump(String key) {
		tap(key);
		host.waitMs(1500);
		waitFor("the map", this::onMap, 10000);
	}

	/** FIRE towards what the player faces, then waits for the message it shows. */
	void talk() {
		tap("FIRE");
		waitFor("a message", this::messageShows, 10000);
	}

	/** The text box with that text among the map's events, their pages and branches. */
	static TextBlock textBlock(String text) {
		for (Object event : GameScreen.instance.level.chapters) {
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
		waitFor("the message " + text, () -> messageShows() && shown(block), 10000);
	}

	/** Whether the text box has been put on the screen (showText lays out its rows). */
	static boolean shown(TextBlock block) {
		return block.row0Y != 0;
	}

	/** The event of the map that stands at that tile. */
	static Actor eventAt(int x, int y) {
		for (Object event : GameScreen.instance.level.chapters) {
			Actor actor = ((GameEvent) event).data;
			if (actor.tileX == x && actor.tileY == y) {
				return actor;
			}
		}
		throw new AssertionError("no event at " + x + "," + y);
	}
}
