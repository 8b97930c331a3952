/*
 * Runs the field map screen. The constructor stores the canvas, graphics and config, publishes
 * itself in the static instance, and builds the starting level and player. gameLoop then repeats
 * about every 33 ms: it repaints through draw, reads input to move the player or open the menu,
 * and runs every level event's triggers until no redraw is pending. draw stacks the level, a frame
 * animation, an optional foreground sprite and LayerManager, weather particles and an overlay
 * buffer, all offset by the camera. Weather and the game-over sparkles share one set of parallel
 * particle arrays, which clearResources drops along with the level.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.MIDletBridge;

public final class GameScreen {

	public int alphaColor = 0x70000000;

	public boolean paused = false;

	public boolean running = true;

	public boolean inputEnabled = true;
	public boolean canExit = true;

	/**
	 * When set, gameLoop runs every event's triggers again in the same frame, before the next
	 * repaint.
	 */
	public boolean pendingRedraw;

	/**
	 * Milliseconds slept after the last frame, or the whole frame length when it took 33 ms or
	 * more.
	 */
	public int frameTime;

	/**
	 * Open only while init builds the level; afterwards it is closed and set to null.
	 */
	public DataInputStream loadStream;

	public GameCanvas canvas;
	public Graphics graphics;
	public Sprite cursorSprite;
	/**
	 * Pixel buffer drawn over the play area when a storm flash fires.
	 */
	public int[] iconPixels;

	/**
	 * Points at the most recently constructed screen. encodeSave, getImage and confirmDialog read
	 * it rather than this.
	 */
	public static GameScreen instance;
	public GameData config;

	public Level level;
	public LayerManager layers;
	public Sprite foreground;

	public Image speakWait;
	public Sprite speakFrame;

	public Sprite animSprite;
	public boolean animating;
	/**
	 * Per-frame delays for animSprite, indexed by its current frame and divided by 30 to get
	 * ticks.
	 */
	public int[] frameDelays;
	public int originX;
	public int originY;
	public int animTicks;

	/**
	 * Pixel offset added when painting the level, the animation and the weather; centerCamera
	 * keeps it within the level edges.
	 */
	public int cameraX;
	public int cameraY;
	public int layerX;
	public int layerY;

	public int[] overlay;

	/**
	 * Weather selector read by drawWeather; clearResources resets it to 0, which draws nothing.
	 */
	public int renderMode;
	public int particleCount;
	public Sprite snowSprite;
	public Sprite dropSprite;
	public Sprite goldSprite;
	public Hashtable imageCache = new Hashtable();

	/**
	 * A float so snow can add 0.5 per frame. Rain reads only phases[0], as a sideways drift shared
	 * by all drops.
	 */
	public float[] phases;
	
	// 粒子初始化
	public int[] frames;
	/**
	 * Parallel per-particle arrays, all sized by initParticles; index i describes one particle.
	 */
	public int[] velocities;
	public int[] xs;
	public int[] ys;
	public int[] states;
	/**
	 * Fall speed given to each raindrop when it respawns.
	 */
	public int baseSpeed;
	public PushingMover player;
	
	/**
	 * The eight Sprite transform constants are 0 to 7, so any random value in this range is a
	 * valid transform.
	 */
	private static final int STATES_LENGTH = 8;
	/**
	 * Random speeds are drawn as 1 to 3, one more than a remainder in 0..2.
	 */
	private static final int VELOCITIES_LENGTH = 3;
	/**
	 * Frame count for the gold sprite; DROP_FRAMES is the frame count for the rain and snow
	 * sprites.
	 */
	private static final int FRAMES_LENGTH = 5;
	private static final int DROP_FRAMES = 3;

	public GameScreen(GameCanvas canvas, Graphics graphics, Sprite cursorSprite, int[] iconPixels, GameData config) {
		byte[] pngHeader = {
			(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
			(byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A
		};
		byte[] pngFooter = {
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44,
			(byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82
		};
		instance = this;
		this.canvas = canvas;
		this.graphics = graphics;
		this.cursorSprite = cursorSprite;
		this.iconPixels = iconPixels;
		this.config = config;
		// init needs canvas, graphics and config, so it runs only after they are stored.
		init();
	}

	/**
	 * Each particle gets a velocity and phase of 1..3, a y of 0..199, a frame of 0..4 and a
	 * transform of 0..7. The x is a signed remainder within ±175 added to originX, so a particle
	 * can start left of the origin.
	 */
	private void initParticles(int count) {
		phases = new float[count];
		velocities = new int[count];
		xs = new int[count];
		ys = new int[count];
		frames = new int[count];
		states = new int[count];
		for (int i = 0; i < count; i++) {
			velocities[i] = Math.abs(Actor.random.nextInt() % VELOCITIES_LENGTH) + 1;
			phases[i] = Math.abs(Actor.random.nextInt() % VELOCITIES_LENGTH) + 1;
			xs[i] = Actor.random.nextInt() % 176 + TitleCanvas.originX;
			ys[i] = Math.abs(Actor.random.nextInt() % 200);
			frames[i] = Math.abs(Actor.random.nextInt() % FRAMES_LENGTH);
			states[i] = Math.abs(Actor.random.nextInt() % STATES_LENGTH);
		}
	}

	/**
	 * Gold particles drift right by their velocity and down by their phase, and respawn at random
	 * once x passes width. A 1-in-200 roll per particle per call may change the transform. Rolls 1
	 * to 3 also add 1 to 3 to both speeds, and these additions last until the next respawn.
	 */
	private void updateSparkles(int areaX, int areaY, int width, int height, int particleCount, int offsetX, int offsetY) {
		for (int i = 0; i < particleCount; i++) {
			// The compound assignment truncates the float phase back to an int.
			ys[i] += phases[i];
			xs[i] += velocities[i];
			if (xs[i] > width) {
				// The signed remainder can place the respawn left of areaX or above areaY.
				xs[i] = Actor.random.nextInt() % width + areaX;
				ys[i] = Actor.random.nextInt() % height + areaY;
				velocities[i] = Math.abs(Actor.random.nextInt() % VELOCITIES_LENGTH) + 1;
				phases[i] = Math.abs(Actor.random.nextInt() % VELOCITIES_LENGTH) + 1;
				frames[i] = Math.abs(Actor.random.nextInt() % FRAMES_LENGTH);
			}
			switch (Math.abs(Actor.random.nextInt() % 200)) {
				case 0:
					states[i] = Sprite.TRANS_NONE;
					break;
				case 1:
					states[i] = Sprite.TRANS_MIRROR_ROT180;
					velocities[i] += 1;
					phases[i] += 1;
					break;
				case 2:
					states[i] = Sprite.TRANS_MIRROR;
					velocities[i] += 2;
					phases[i] += 2;
					break;
				case 3:
					states[i] = Sprite.TRANS_ROT180;
					velocities[i] += 3;
					phases[i] += 3;
					break;
				case 4:
					states[i] = Sprite.TRANS_MIRROR_ROT270;
					break;
				case 5:
					states[i] = Sprite.TRANS_ROT90;
					break;
				case 6:
					states[i] = Sprite.TRANS_ROT270;
					break;
				case 7:
					states[i] = Sprite.TRANS_MIRROR_ROT90;
					break;
				default:
					break;
			}
			goldSprite.setTransform(states[i]);
			goldSprite.setPosition(xs[i] + offsetX, ys[i] + offsetY);
			goldSprite.setFrame(frames[i]);
			goldSprite.paint(graphics);
		}
	}

	/**
	 * Drops fall by their own velocity and all drift left by the same phases[0]. A drop below
	 * areaY+height respawns at a random x and a y inside the area, with speed baseSpeed and a
	 * frame of 0..2.
	 */
	private void drawDrops(int areaX, int areaY, int width, int height, int particleCount, Graphics graphics, int offsetX, int offsetY) {
		for (int i = 0; i < particleCount; i++) {
			ys[i] += velocities[i];
			xs[i] -= phases[0];
			if (ys[i] > areaY + height) {
				xs[i] = Actor.random.nextInt() % width + areaX;
				ys[i] = Math.abs(Actor.random.nextInt() % height) + areaY;
				velocities[i] = baseSpeed;
				frames[i] = Math.abs(Actor.random.nextInt() % DROP_FRAMES);
			}
			dropSprite.setPosition(xs[i] + offsetX, ys[i] + offsetY);
			dropSprite.setFrame(frames[i]);
			dropSprite.paint(graphics);
		}
	}

	private void drawStorm(int areaX, int areaY, int width, int height, int particleCount, Graphics graphics, int offsetX, int offsetY) {
		for (int i = 0; i < particleCount; i++) {
			ys[i] += velocities[i];
			xs[i] -= phases[0];
			if (ys[i] > areaY + height) {
				// Unlike drawDrops, the respawn x is shifted right by width / 2.
				xs[i] = Actor.random.nextInt() % width + areaX + width / 2;
				ys[i] = Math.abs(Actor.random.nextInt() % height) + areaY;
				velocities[i] = baseSpeed;
				frames[i] = Math.abs(Actor.random.nextInt() % DROP_FRAMES);
			}
			dropSprite.setPosition(xs[i] + offsetX, ys[i] + offsetY);
			dropSprite.setFrame(frames[i]);
			dropSprite.paint(graphics);
			int range = Actor.random.nextInt();
			// About one roll in 10000 per drawn drop passes; a pass draws iconPixels with alpha
			// over the area, clipped to at most 176 by 200.
			if (range % 10000 == 0) {
				graphics.drawRGB(iconPixels, 0, 1, areaX + TitleCanvas.originX, areaY + TitleCanvas.originY, Math.min(width, 176), Math.min(height, 200), true);
			}
		}
	}

	/**
	 * Snowflakes sway up to 5 pixels either side of xs as the phase grows 0.5 radians per frame, and
	 * they respawn at the top edge.
	 */
	private void drawSnow(int areaX, int areaY, int width, int height, int particleCount, Graphics graphics, int offsetX, int offsetY) {
		for (int i = 0; i < particleCount; i++) {
			ys[i] += velocities[i];
			if (ys[i] > areaY + height) {
				xs[i] = Actor.random.nextInt() % width + areaX;
				ys[i] = areaY;
				velocities[i] = Math.abs(Actor.random.nextInt() % VELOCITIES_LENGTH) + 1;
				// A respawned flake restarts at the top edge with a phase from -19 to 19 and a
				// speed of 1 to 3.
				phases[i] = Actor.random.nextInt() % 20;
				frames[i] = Math.abs(Actor.random.nextInt() % DROP_FRAMES);
			}
			phases[i] += 0.5;
			snowSprite.setPosition((int) (xs[i] + 5.0 * Math.sin(phases[i])) + offsetX, ys[i] + offsetY);
			snowSprite.setFrame(frames[i]);
			snowSprite.paint(graphics);
		}
	}

	/**
	 * Sets the player's frame group, speeds and idle ticks from config, then moves it to the
	 * configured tile and marks that tile occupied.
	 */
	private void createPlayer(Level initialLevel) {
		player = new PushingMover(initialLevel, config.playerName);
		player.setFrame(config.startMap);
		player.speed = config.animSpeed;
		player.stepSize = config.animSpeed;
		player.idleTicks = config.hitRadius;
		initialLevel.flagMap[player.tileY][player.tileX] = 0; // the image load claimed tile 0,0
		player.placeAtTile(config.spriteRows, config.spriteCols);
		player.markOccupied(config.spriteRows, config.spriteCols);
		player.setFrameGroup(config.startMap);
	}

	/**
	 * Blocks until fire is pressed and returns true only if "yes" is highlighted. The highlight
	 * starts on "no", so an immediate fire answers false. Left selects yes, right selects no, and
	 * the dialog is redrawn every 200 ms.
	 */
	private boolean confirmDialog(String message) {
		TitleCanvas.waitKeysReleased(canvas);
		// Centers the message by its character count times charWidth. Yes and no sit one character
		// width either side of the center, on the next line.
		int textX = (TitleCanvas.canvasWidth - message.length() * TitleCanvas.charWidth) / 2;
		int textY = (TitleCanvas.canvasHeight - TitleCanvas.lineHeight) / 2;
		int yesX = TitleCanvas.canvasWidth / 2 - TitleCanvas.charWidth;
		int noX = TitleCanvas.canvasWidth / 2 + TitleCanvas.charWidth;
		int buttonY = textY + TitleCanvas.lineHeight;
		boolean yesSelected = false;

		while (true) {
			TitleCanvas.fillScreen(graphics, 0x00000000);
			graphics.setColor(0x00ffffff);
			graphics.drawString(message, textX, textY, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(TextStrings.yesText(), yesX, buttonY, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(TextStrings.noText(), noX, buttonY, Graphics.TOP | Graphics.LEFT);
			if (yesSelected) {
				graphics.setColor(0x00ff0000);
				graphics.drawString(TextStrings.yesText(), yesX, buttonY, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setColor(0x00ff0000);
				graphics.drawString(TextStrings.noText(), noX, buttonY, Graphics.TOP | Graphics.LEFT);
			}
			canvas.flushGraphics();
			// The keys are compared for exact equality, so two keys held together match no case
			// and change nothing.
			switch (instance.getKeys()) {
				case GameCanvas.LEFT_PRESSED:
					yesSelected = true;
					break;
				case GameCanvas.RIGHT_PRESSED:
					yesSelected = false;
					break;
				case GameCanvas.FIRE_PRESSED:
					return yesSelected;
				default:
					break;
			}
			TitleCanvas.pause(200);
		}
	}

	/**
	 * The order matters: the player needs the level, and the camera needs the player's position
	 * and the level size. loadStream stays open until every step before the close has run.
	 */
	private void init() {
		TitleCanvas.fillScreen(graphics, 0x00000000);
		flushGraphics();
		Actor.emptyImage = TitleCanvas.loadImage("/images/system/manempty.png");
		loadSpeakImages();
		int startLevel = config.frameLimit;
		loadStream = openTextStream(startLevel);
		level = new Level(startLevel);
		level.selfSwitches = config.getDataBlock(startLevel);
		createPlayer(level);
		centerCamera();
		deactivateSprites();
		try {
			loadStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		loadStream = null;
	}

	private void loadSpeakImages() {
		speakWait = TitleCanvas.loadImage("/images/system/speak_wait.png");
		Image speakImage = TitleCanvas.loadImage("/images/system/speak_frame.png");
		// The frame image holds three frames of equal width side by side.
		speakFrame = new Sprite(speakImage, speakImage.getWidth() / 3, speakImage.getHeight());
	}

	private void drawAnimation() {
		if (animSprite != null) {
			if (animating && frameDelays != null) {
				// 啟動一般動畫
				animSprite.setPosition(originX + cameraX, originY + cameraY);
				animSprite.paint(graphics);
				// Each frame is painted frameDelays/30 + 2 times. With a delay of 150 the limit is
				// 5: six calls take the tick count from 0 to 6, and the seventh call sees 6 > 5,
				// resets the count and advances.
				if (frameDelays[animSprite.getFrame()] / 30 < animTicks) {
					animTicks = 0;
					animSprite.nextFrame();
				} else {
					animTicks++;
				}
			} else {
				animSprite.setPosition(originX + cameraX, originY + cameraY);
				animSprite.paint(graphics);
			}
		}
	}

	/**
	 * A step already under way continues in its direction and checks for an encounter, ignoring
	 * keys. Only a standing player reads keys, again by exact equality, so a key combination falls
	 * through to the idle frame.
	 */
	private void handleInput() {
		if (inputEnabled) {
			int keys = getKeys();
			if (player.movingUp) {
				player.stepUp();
				player.triggerEncounter();
			} else if (player.movingDown) {
				player.stepDown();
				player.triggerEncounter();
			} else if (player.movingLeft) {
				player.stepLeft();
				player.triggerEncounter();
			} else if (player.movingRight) {
				player.stepRight();
				player.triggerEncounter();
			} else {
				player.actionPressed = false;
				if (keys == GameCanvas.UP_PRESSED) {
					player.stepUp(); // 開始移動
				} else if (keys == GameCanvas.DOWN_PRESSED) {
					player.stepDown(); // 移動
				} else if (keys == GameCanvas.LEFT_PRESSED) {
					player.stepLeft(); // 移動
				} else if (keys == GameCanvas.RIGHT_PRESSED) {
					player.stepRight(); // 移動
				} else if (keys == GameCanvas.FIRE_PRESSED || keys == -6) {
					player.acquirePushTarget(); // 推箱
				} else if (keys == -7 || keys == GameCanvas.GAME_C_PRESSED) {
					if (canExit) {
						openMenu();
					}
				} else {
					player.setIdleFrame(); // 停止
				}
			}
		}
	}

	/**
	 * After the menu and any settings screen it returns, both caches on the shared loader are
	 * emptied, so item and equipment records reload from resources on next use.
	 */
	private void openMenu() {
		GameMenu menu = new GameMenu(canvas, graphics);
		refreshScreen();
		menu.run();
		if (menu.settingsRef != null) {
			menu.settingsRef.run();
		}
		refreshScreen();
		RPGMIDlet.instance.dataLoader.itemCache.clear();
		RPGMIDlet.instance.dataLoader.equipmentCache.clear();
		System.gc();
	}

	private void tickSprites() {
		// size() is read on each pass, so events a trigger adds during the loop also run.
		for (int i = 0; i < level.events.size(); i++) {
			((GameEvent) level.events.elementAt(i)).runTriggers(true);
		}
	}

	public final int getKeys() {
		return canvas.getKeyStates();
	}

	public final DataInputStream openTextStream(int id) {
		return new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), new StringBuffer("/text/").append(id).toString()));
	}

	/**
	 * Uses the shared instance's cache, which lasts until clearResources empties it.
	 */
	public final Image getImage(String path) {
		Image img = (Image) instance.imageCache.get(path);
		if (img == null) {
			img = loadImage(path);
			instance.imageCache.put(path, img);
		}
		return img;
	}

	public final void repaintFrame() {
		TitleCanvas.fillScreen(graphics, 0x00ffffff);
		draw();
		flushGraphics();
	}

	/**
	 * Mode 1 draws snow, 2 rain and 3 rain with flashes, and any other mode draws nothing.
	 */
	public final void drawWeather(int areaX, int areaY, int width, int height, int particleCount, Graphics graphics, int offsetX, int offsetY, boolean clip) {
		switch (renderMode) {
			case 1:
				drawSnow(areaX, areaY, width, height, particleCount, graphics, offsetX, offsetY);
				break;
			case 2:
				drawDrops(areaX, areaY, width, height, particleCount, graphics, offsetX, offsetY);
				break;
			case 3:
				drawStorm(areaX, areaY, width, height, particleCount, graphics, offsetX, offsetY);
				break;
			default:
				break;
		}
	}

	/**
	 * Without force, declining the dialog leaves running true; otherwise gameLoop ends after its
	 * current pass.
	 */
	public final void stop(boolean force) {
		if (!force && !confirmDialog(TextStrings.quitGameLabel())) {
			return;
		}
		running = false;
	}

	/**
	 * Painted bottom to top in this order. Weather covers the level's pixel size from the canvas
	 * origin, shifted by the camera.
	 */
	public final void draw() {
		level.paint(graphics, cameraX, cameraY);
		drawAnimation();
		if (foreground != null) {
			foreground.paint(graphics);
		}
		if (layers != null) {
			layers.paint(graphics, layerX, layerY);
		}
		drawWeather(TitleCanvas.originX, TitleCanvas.originY, level.pixelWidth, level.pixelHeight, particleCount, graphics, cameraX, cameraY, true);
		if (overlay != null) {
			ViewBase.drawBuffer(graphics, overlay);
		}
		TitleCanvas.clearLetterbox(graphics);
	}

	public final void centerCamera() {
		centerCameraY();
		centerCameraX();
	}

	public final void centerCameraY() {
		// Clamped so the view stays inside the level. With canvas height 200, player y 150 and a
		// level 400 tall, 100-150-16 = -66, which lies within [-200, 0]. For a level shorter than
		// the canvas the max is applied last and gives a positive offset, e.g. 200-160 = 40.
		cameraY = TitleCanvas.canvasHeight / 2 - player.getY() - 16;
		cameraY = Math.min(cameraY, 0);
		cameraY = Math.max(cameraY, TitleCanvas.canvasHeight - level.pixelHeight);
	}

	public final void centerCameraX() {
		// Same clamping as centerCameraY, on the horizontal axis.
		cameraX = TitleCanvas.canvasWidth / 2 - player.getX() - 16;
		cameraX = Math.min(cameraX, 0);
		cameraX = Math.max(cameraX, TitleCanvas.canvasWidth - level.pixelWidth);
	}

	public final void gameLoop() {
		level.playBgm();
		while (running) {
			long frameStart = System.currentTimeMillis();
			repaintFrame();
			handleInput();
			// run the triggers again while a redraw is requested
			while (true) {
				// Triggers run at least once per frame. A trigger that sets pendingRedraw makes
				// them run again, and a stop ends the repeat at once.
				tickSprites();
				if (!running || !pendingRedraw) {
					break;
				}
				pendingRedraw = false;
			}
			long elapsed = System.currentTimeMillis() - frameStart;
			// A 20 ms frame sleeps 13 ms and stores 13; a 40 ms frame does not sleep and stores
			// 40.
			if (elapsed < 33L) {
				frameTime = (int) (33L - elapsed);
				TitleCanvas.pause(frameTime);
			} else {
				frameTime = (int) elapsed;
			}
		}
		ViewBase.wipeOut(5);
		TitleCanvas.pause(2000);
	}

	/**
	 * Same walk as tickSprites, but passes false to each event's triggers; init calls it once
	 * after the level is built.
	 */
	public final void deactivateSprites() {
		for (int i = 0; i < level.events.size(); i++) {
			((GameEvent) level.events.elementAt(i)).runTriggers(false);
		}
	}

	/**
	 * An IOException logs the path and returns null. The stream is closed either way, and errors
	 * from close are ignored.
	 */
	private Image loadImage(String path) {
		Image img;
		InputStream stream = MIDletBridge.getResourceAsStream(getClass(), path);
		try {
			img = Image.createImage(stream);
		} catch (IOException e) {
			System.out.println(new StringBuffer("載入圖片").append(path).append("錯誤").toString());
			img = null;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		return img;
	}

	/**
	 * Switches the music and sets up 15 gold sparkles over a 176 by 200 area. It then redraws the
	 * centered game-over image every 300 ms until any key state is nonzero, and stops the loop
	 * without asking.
	 */
	public final void showGameOver() {
		Level.fadeOutMusic(false, 0);
		Level.playMusic("/sound/system/", "over.mid", -1);
		Image image = null;
		try {
			image = Image.createImage("/images/system/gold.png");
			goldSprite = new Sprite(image, 16, 16);
			initParticles(15);
			image = Image.createImage("/images/system/over.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.refreshScreen();

		while (instance.getKeys() == 0) {
			TitleCanvas.fillScreen(graphics, 0);
			graphics.drawImage(image, (176 - image.getWidth()) / 2 + TitleCanvas.originX, (200 - image.getHeight()) / 2 + TitleCanvas.originY, Graphics.LEFT | Graphics.TOP);
			updateSparkles(0, 0, 176, 200, 15, TitleCanvas.originX, TitleCanvas.originY);
			flushGraphics();
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
		}
		this.stop(true);
	}

	/**
	 * After this call level is null, so draw and gameLoop need a new level before they run again.
	 * renderMode 0 keeps drawWeather from reading the cleared particle arrays.
	 */
	public final void clearResources() {
		level = null;
		overlay = null;
		foreground = null;
		layers = null;
		animSprite = null;
		frameDelays = null;
		imageCache.clear();
		renderMode = 0;
		instance.snowSprite = null;
		instance.dropSprite = null;
		instance.frames = null;
		instance.velocities = null;
		instance.phases = null;
		instance.xs = null;
		instance.ys = null;
		System.gc();
	}

	public final void refreshScreen() {
		TitleCanvas.waitKeysReleased(canvas);
	}

	public final void flushGraphics() {
		canvas.flushGraphics();
	}

	public final void showSaveMenu() {
		new SaveManager(canvas, graphics).saveGame(config, encodeSave(), false, true);
	}

	/**
	 * Reads the static instance, so it saves whichever screen was created last. The frame is
	 * narrowed to a byte, so a frame of 130 is stored as -126.
	 */
	private static byte[] encodeSave() {
		return new SaveRecord(
			instance.player.imageName,
			instance.level.stageIndex,
			instance.player.tileX,
			instance.player.tileY,
			(byte) instance.player.getFrame(),
			instance.player.speed,
			instance.player.idleTicks,
			Level.bgmName
		).serialize();
	}
}
