package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Assert;
import org.microemu.DisplayComponent;
import org.microemu.android.MicroEmulatorService;
import org.microemu.android.device.AndroidDevice;
import org.microemu.android.device.AndroidDeviceDisplay;
import org.microemu.app.Common;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.robolectric.RuntimeEnvironment;

import current.RPGMIDlet;

/**
 * Runs the game's classes in the test's JVM without the app: resources are the app's assets with a
 * test's own files (a small map, a common event) laid over them.
 */
final class GameBench {

	/** The map the bench builds; its self-switch block holds 5 events. */
	static final int MAP = 6;
	static final int FIRE = -5;

	static File overlay;
	static Canvas canvas;
	static volatile Throwable failure;

	static final class Canvas extends GameCanvas {
		Canvas() {
			super(true);
		}

		Graphics graphics() {
			return getGraphics();
		}
	}

	static void start() throws IOException {
		overlay = Files.createTempDirectory(new File("target").toPath(), "bench").toFile();
		final File assets = new File("src/main/assets");
		final android.content.Context app = RuntimeEnvironment.getApplication();
		MicroEmulatorService.context = app;
		EmulatorContext context = new EmulatorContext() {
			DeviceDisplay display;

			public DisplayComponent getDisplayComponent() {
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return null;
			}

			public DeviceDisplay getDeviceDisplay() {
				if (display == null) {
					display = new AndroidDeviceDisplay(app, this, 240, 320);
				}
				return display;
			}

			public FontManager getDeviceFontManager() {
				return null;
			}

			public InputStream getResourceAsStream(Class c, String name) {
				File f = new File(overlay, name);
				try {
					return new FileInputStream(f.exists() ? f : new File(assets, name));
				} catch (IOException e) {
					return null;
				}
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		new Common(context).setDevice(new AndroidDevice(context, null));
		TitleCanvas.lineHeight = 17;
		TitleCanvas.charWidth = 12;
		TitleCanvas.screenWidth = 240;
		TitleCanvas.screenHeight = 320;
		OptionsMenu.soundEnabled = false;
		GameData.soundEnabled = true;
		new RPGMIDlet();
		RPGMIDlet.instance.dataLoader = new DataCache();
		RPGMIDlet.instance.partyManager = new PartyManager();
		canvas = new Canvas();
		failure = null;
	}

	static void file(String name, byte[] data) throws IOException {
		File f = new File(overlay, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** Loads the map as New Game does: the player on tile 7,10. */
	static GameScreen map(Out objects) throws IOException {
		Out stage = new Out().utf("bench").i(3).utf("tiles.png").utf("tiles.png").utf("tiles.png");
		stage.b(0).b(0).b(0).b(2).i(12).i(12).i(0).i(0).utf("");
		for (int k = 0; k < 144; k++) {
			stage.b(0);
		}
		for (int k = 0; k < 3 * 144; k++) {
			stage.s(k < 144 ? 1 : 0);
		}
		stage.raw(objects.bytes());
		file("text/" + MAP, stage.bytes());
		GameData config = new GameData();
		config.frameLimit = MAP;
		config.playerName = "hero_walk.png";
		return new GameScreen(canvas, canvas.graphics(), new Sprite(Image.createImage("/images/hero_walk.png")), new int[176 * 200],
				config);
	}

	/** One frame of the map's events (GameScreen.tickSprites). */
	static void tick() throws Exception {
		Method m = GameScreen.class.getDeclaredMethod("tickSprites");
		m.setAccessible(true);
		m.invoke(GameScreen.instance);
	}

	/** Runs a frame of the map's events on a thread of its own, for events that wait. */
	static Thread tickAsync() {
		Thread t = new Thread(() -> {
			try {
				tick();
			} catch (Throwable e) {
				failure = e;
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void tap(int key) {
		canvas.dispatchKeyPressed(key, false);
		canvas.dispatchKeyReleased(key);
	}

	static void waitFor(String what, BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (failure != null) {
				throw new AssertionError(failure);
			}
			Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Writes records as DataOutputStream does; the readers' formats are in Level.loadObjects. */
	static final class Out {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		Out b(int v) throws IOException {
			out.writeByte(v);
			return this;
		}

		Out s(int v) throws IOException {
			out.writeShort(v);
			return this;
		}

		Out i(int v) throws IOException {
			out.writeInt(v);
			return this;
		}

		Out z(boolean v) throws IOException {
			out.writeBoolean(v);
			return this;
		}

		Out utf(String v) throws IOException {
			out.writeUTF(v);
			return this;
		}

		Out raw(byte[] v) throws IOException {
			out.write(v);
			return this;
		}

		byte[] bytes() {
			return bytes.toByteArray();
		}

		/** An event: a page of the type (3 runs by itself, 0 never) with or without a picture, closed by end(). */
		Out event(int slot, int x, int y, int type, String image) throws IOException {
			b(100).i(slot).b(x).b(y).b(102).b(0).z(image != null).b(type).s(-1).s(-1).s(-1).s(0).b(-1);
			if (image != null) {
				b(4).b(4).b(0).z(false).z(false).utf(image).b(0).z(true).z(false).z(false).z(false).b(0).z(false);
			}
			return this;
		}

		/**
		 * An event with a picture whose page walks the route (tag 107 steps, one each second frame),
		 * through other tiles (noClip) or pushable as given; closed by end().
		 */
		Out walker(int slot, int x, int y, boolean through, boolean pushable, int... route) throws IOException {
			b(100).i(slot).b(x).b(y).b(103);
			for (int step : route) {
				b(107).b(step);
			}
			b(102).b(1).z(true).b(0).s(-1).s(-1).s(-1).s(0).b(-1);
			return b(8).b(0).b(3).z(false).z(through).utf("npc_talk.png").b(0).z(true).z(false).z(false).z(false).b(0).z(pushable);
		}

		Out end() throws IOException {
			return b(104).b(101);
		}

		/** Command record 105 of the kind; its operands follow, then add(). */
		Out command(int kind) throws IOException {
			return b(105).b(kind);
		}

		/** Appends the action built last to the page. */
		Out add() throws IOException {
			return b(106);
		}
	}
}
