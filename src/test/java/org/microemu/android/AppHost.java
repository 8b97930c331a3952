package org.microemu.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import current.RPGMIDlet;
import unnamed.TitleCanvas;

/**
 * The host's part under Robolectric: creates the emulator service, lets the activity bind to it,
 * plays the device's keys in real time and reads back what the screen shows.
 */
public final class AppHost {

	public static final Map<String, Integer> KEYS = new HashMap<String, Integer>();
	static {
		KEYS.put("UP", KeyEvent.KEYCODE_DPAD_UP);
		KEYS.put("DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
		KEYS.put("LEFT", KeyEvent.KEYCODE_DPAD_LEFT);
		KEYS.put("RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
		KEYS.put("FIRE", KeyEvent.KEYCODE_DPAD_CENTER);
		KEYS.put("SOFT_LEFT", KeyEvent.KEYCODE_SOFT_LEFT);
		KEYS.put("SOFT_RIGHT", KeyEvent.KEYCODE_SOFT_RIGHT);
	}

	public final ServiceController<MicroEmulatorService> serviceController;
	public final MicroEmulatorService service;
	public final ActivityController<MicroEmulator> controller;
	public final MicroEmulator activity;

	private AppHost() {
		// MediaPlayer's shadow plays a data source only when it knows its length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Application app = RuntimeEnvironment.getApplication();
		serviceController = Robolectric.buildService(MicroEmulatorService.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MicroEmulatorService.class), service.onBind(new Intent()));
		controller = Robolectric.buildActivity(MicroEmulator.class).setup();
		activity = controller.get();
		idle();
	}

	public static AppHost start() {
		return new AppHost();
	}

	/** Runs what other threads posted to the UI thread. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the game's threads run for ms milliseconds of real time, serving the UI thread
	 * meanwhile, whose clock moves on with it.
	 */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		} while (System.currentTimeMillis() < end);
	}

	/** Serves the app until the condition holds; fails after ms milliseconds. */
	public void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			waitMs(20);
		}
	}

	/** Waits for the title screen, then opens its menu with FIRE. */
	public TitleCanvas titleMenu() {
		waitFor(() -> RPGMIDlet.instance.gameTask != null && RPGMIDlet.instance.gameTask.pushKeySprite != null
				&& RPGMIDlet.instance.gameTask.pushKeySprite.isVisible(), 30000);
		TitleCanvas title = RPGMIDlet.instance.gameTask;
		press("FIRE");
		waitFor(() -> title.selectSprite.isVisible(), 5000);
		return title;
	}

	/** Presses and releases a key named as in KEYS, holding it long enough for the game to see it. */
	public void press(String key) {
		int code = KEYS.get(key);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		waitMs(120);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Presses each key in turn, waiting waitMs after each. */
	public void play(long waitMs, String... keys) {
		for (String key : keys) {
			press(key);
			waitMs(waitMs);
		}
	}

	/** What the activity's window shows now. */
	public Bitmap screen() {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	public void savePng(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
