/*
 * Runs the game's title sequence on a full-screen GameCanvas: a frame-by-frame logo, a blinking
 * press-any-key screen, then a five-entry menu over a field of drifting gold particles. run()
 * drives these stages in order. Each stage is a blocking loop that paints, flushes and sleeps
 * while polling getKeyStates(), which is overridden to turn raw soft key codes stored by
 * keyPressed into -6/-7. The static origin and canvas size fields can be set from an optional
 * config resource, and they place a 176x200 layout centred on the canvas. New and loaded games
 * reset shared state, read save records into a GameData, free the title sprites, run a GameScreen
 * to completion, then rebuild the scene.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;

public final class TitleCanvas extends GameCanvas
  implements Runnable {
  /**
   * Top-left of the 176x200 design area inside the canvas, set by centerOrigin; both are 0 when
   * the canvas is exactly 176x200.
   */
  public static int originX;
  public static int originY;
  /**
   * Width of TextStrings.zeroDigit in the font chosen by initScreen; lineHeight is a fixed 17
   * pixels whatever the font.
   */
  public static int charWidth;
  public static int lineHeight;
  public static int textRows;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Design canvas size; these defaults hold unless loadConfig reads replacements. They drive
   * layout, the letterbox strip and the length of pixelBuffer.
   */
  public static int canvasWidth = 176;
  public static int canvasHeight = 200;
  /**
   * Selected menu entry, kept in 0..4 by updateMenu's wrap-around; it also picks the textSprite
   * frame and row.
   */
  public int menuIndex = 0;
  public boolean running = true;
  public Sprite selectSprite;
  public Sprite textSprite;
  public Sprite cursorSprite;
  public Sprite pushKeySprite;
  public Graphics graphics = getGraphics();
  public Sprite goldSprite;
  /**
   * Raw key code from the latest keyPressed or keyRepeated; getKeyStates reads and clears it, so
   * each event is seen at most once.
   */
  public int lastKey;
  public Sprite backgroundSprite;
  /**
   * Flips on every positionCursor call to jiggle the cursor one pixel either way.
   */
  public boolean cursorPhase;
  /**
   * Parallel per-particle arrays, all particleCount long, created by initParticles and nulled by
   * releaseResources.
   */
  public int[] particleFrame;
  public float[] particleSpeed;
  /**
   * Soft key mapping selector read from the config; getKeyStates handles values 0 to 4, and any
   * other value leaves soft keys to the superclass.
   */
  public byte keyLayout;
  public LayerManager layers;
  public int[] particleStep;
  public int particleCount;
  public int[] particleX;
  public int[] particleY;
  public int[] particleTransform;
  public GameData saveData;
  /**
   * Sized to canvasHeight, cleared and handed to ViewBase in fadeIn, and passed on to GameScreen.
   */
  public int[] pixelBuffer;
  public SaveManager recordManager;
  public boolean smallFont;

  public TitleCanvas() {
    super(true);
    setFullScreenMode(true);
    // Config must load first because buildScene lays out from canvasWidth and canvasHeight; the
    // canvas is made current before buildScene, whose initScreen reads getWidth and getHeight.
    loadConfig();
    Display.getDisplay(RPGMIDlet.instance).setCurrent(this);
    buildScene();
  }

  /**
   * Returns null when the image can't be read, after printing its name to the console; loadSprite
   * then fails on its first call on the image.
   */
  public static Image loadImage(String imgName) {
    Image image = null;
    try {
      image = Image.createImage(imgName);
    } catch (IOException e) {
      System.out.println(new StringBuffer().append("載入圖片").append(imgName).append("錯誤").toString());
    }
    return image;
  }

  /**
   * Cuts the image into equal frames laid out columns by rows; for example, a 5-column strip 100
   * pixels wide gives 20-pixel frames. Integer division drops any leftover pixels.
   */
  private static Sprite loadSprite(String imgName, int columns, int rows) {
    Image image = loadImage(imgName);
    Sprite sprite = new Sprite(image, image.getWidth() / columns, image.getHeight() / rows);
    return sprite;
  }

  /**
   * Creates every title sprite and particle array from scratch, so it runs at construction and
   * again after a game returns, once releaseResources has nulled them. recordManager survives and
   * is only created the first time.
   */
  private void buildScene() {
    initScreen();
    centerOrigin();
    pixelBuffer = new int[canvasHeight];
    particleCount = 15;
    if (recordManager == null) {
      recordManager = new SaveManager(this, graphics);
    }

    backgroundSprite = loadSprite("/images/system/title_background.png", 1, 1);
    // The background is centred on the whole canvas, while selectSprite is placed from the design
    // origin so it keeps a fixed spot within the 176x200 area.
    backgroundSprite.setPosition((canvasWidth - backgroundSprite.getWidth()) / 2, (canvasHeight - backgroundSprite.getHeight()) / 2);
    selectSprite = loadSprite("/images/system/title_select.png", 1, 1);
    selectSprite.setPosition(originX + 132, originY + 141);
    textSprite = loadSprite("/images/system/title_text.png", 5, 1);
    cursorSprite = loadSprite("/images/system/title_cursor.png", 1, 1);
    pushKeySprite = loadSprite("/images/system/title_pushanykey.png", 1, 1);
    // Anchored bottom-centre and hidden until showTitle turns it on.
    pushKeySprite.setPosition((canvasWidth - pushKeySprite.getWidth()) / 2, canvasHeight - pushKeySprite.getHeight());
    pushKeySprite.setVisible(false);
    goldSprite = loadSprite("/images/system/title_gold.png", 5, 1);
    initParticles(particleCount);
    layers = new LayerManager();
    // LayerManager paints the first appended layer on top, so the prompt and cursor cover the text
    // and menu panel, with the background beneath all. goldSprite is not added; drawParticles
    // paints it by hand after the layers.
    layers.setViewWindow(0, 0, canvasWidth, canvasHeight);
    layers.append(pushKeySprite);
    layers.append(cursorSprite);
    layers.append(textSprite);
    layers.append(selectSprite);
    layers.append(backgroundSprite);
  }

  /**
   * Sleeps the calling thread; an interruption only prints a stack trace and returns early.
   */
  public static void pause(int t) {
    try {
      Thread.sleep(t);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Moves the falling gold particles, respawning those past maxX, and paints them
  private void drawParticles(int minX, int minY, int maxX, int rangeY, int particleCount, int xOffset, int yOffset) {
    // Each call moves a particle right by particleStep and down by particleSpeed; the float speed
    // is truncated back into the int position.
    for (int i = 0; i < particleCount; i++) {
      particleY[i] = (int)(particleY[i] + particleSpeed[i]);
      particleX[i] += particleStep[i];

      // Only crossing maxX triggers a respawn; a particle that falls below the screen keeps
      // moving. nextInt() % maxX can be negative, so with minX 0 and maxX 176 the new x lies in
      // -175..175 and may start off the left edge; y likewise spans -(rangeY-1)..rangeY-1.
      if (particleX[i] > maxX)
      {
        particleX[i] = (Actor.random.nextInt() % maxX + minX);
        particleY[i] = (Actor.random.nextInt() % rangeY + minY);
        particleStep[i] = (Math.abs(Actor.random.nextInt() % 3) + 1);
        particleSpeed[i] = (Math.abs(Actor.random.nextInt() % 3) + 1);
        particleFrame[i] = Math.abs(Actor.random.nextInt() % 5);
      }
      // Eight of the 200 possible remainders change the particle, about 4% of calls: values 0 to 7
      // set a Sprite transform, and 1 to 3 also add that amount to both speeds, which only drop
      // again on respawn.
      switch (Math.abs(Actor.random.nextInt() % 200))
      {
      default:
        break;
      case 0:
        particleTransform[i] = 0;
        break;
      case 1:
        particleTransform[i] = 1;
        particleStep[i] += 1;
        particleSpeed[i] += 1.0F;
        break;
      case 2:
        particleTransform[i] = 2;
        particleStep[i] += 2;
        particleSpeed[i] += 2.0F;
        break;
      case 3:
        particleTransform[i] = 3;
        particleStep[i] += 3;
        particleSpeed[i] += 3.0F;
        break;
      case 4:
        particleTransform[i] = 4;
        break;
      case 5:
        particleTransform[i] = 5;
        break;
      case 6:
        particleTransform[i] = 6;
        break;
      case 7:
        particleTransform[i] = 7;
      }

      // A single goldSprite is reused for every particle, so transform, position and frame must
      // all be set before each paint.
      goldSprite.setTransform(particleTransform[i]);
      goldSprite.setPosition(particleX[i] + xOffset, particleY[i] + yOffset);
      goldSprite.setFrame(particleFrame[i]);
      goldSprite.paint(graphics);
    }
  }

  /**
   * Reads the main store's fixed layout: record 8 holds the header, 9 the switch flags, 10 the
   * party ids and 11 onward the data blocks. Each loader catches its own errors, so a missing
   * record leaves those fields as they were while the rest still load.
   */
  private void loadSaveData(SaveManager manager)
  {
    RecordStore rs = manager.openMainStore();
    loadRecord(rs, 8);
    loadFlags(rs, 9);
    loadPartyIds(rs, 10);
    loadItems(rs, 11);
    SaveManager.closeStore(rs);
  }

  public static void openUrl(String url) {
    try {
      if ((url == null) || (url.equals("")))
        url = "http://game.example/";
      boolean result = RPGMIDlet.instance.platformRequest(url);
      // platformRequest returns true when the MIDlet must exit before the request can be served,
      // so the game exits in that case.
      if (result)
        exitGame();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void clearLetterbox(Graphics g)
  {
    // Blacks out the strip between the design height and the real screen height; when the screen
    // is no taller than canvasHeight the height is zero or negative and nothing is drawn.
    g.setColor(0, 0, 0);
    g.fillRect(0, canvasHeight, screenWidth, screenHeight - canvasHeight);
  }

  public static void fillScreen(Graphics g, int color) {
    g.setColor(color);
    // Covers only the design area, not the letterbox strip.
    g.fillRect(0, 0, canvasWidth, canvasHeight);
  }

  private void showMessage(Image icon, String[] text)
  {
    // Draws over the current screen without clearing it: the icon at the origin, then text lines
    // from 30 pixels lower at 17-pixel steps, so the third line sits at originY + 64. Waiting for
    // release afterwards keeps the dismissing press from reaching the caller.
    waitKeysReleased(this);
    graphics.drawImage(icon, originX, originY, 0);
    graphics.setColor(255, 255, 255);

    for (int i = 0; i < text.length; i++) {
      graphics.drawString(text[i], originX, originY + 30 + lineHeight * i, 0);
    }
    flushGraphics();
    // 256 is GameCanvas.FIRE_PRESSED.
    waitForKey(this, 256);
    waitKeysReleased(this);
  }

  public static void waitKeysReleased(GameCanvas canvas) {
	  // Spins without sleeping until no key is reported; through the overridden getKeyStates this
	  // also discards a pending soft key.
	  while (canvas.getKeyStates() != 0) {
		 }
  }

  public static void waitForKey(GameCanvas canvas, int key)
  {
    waitKeysReleased(canvas);
    // Compares the whole state for equality, so fire held with another key, or a soft key
    // returning -6/-7, does not match; it polls every 100 ms.
    while (canvas.getKeyStates() != key) {
      pause(100);
    }
  }

  /**
   * Copies the deserialized header into saveData and sets Level.bgmName from its description; a
   * RecordStoreException leaves saveData unchanged.
   */
  private void loadRecord(RecordStore rs, int id) {
    SaveRecord record = new SaveRecord();
    try {
      byte[] data = rs.getRecord(id);
      record.deserialize(data);
      saveData.playerName = record.name;
      saveData.startMap = record.slot;
      saveData.frameLimit = record.count;
      saveData.spriteRows = record.level;
      saveData.spriteCols = record.rank;
      saveData.animSpeed = record.flags;
      saveData.hitRadius = record.tier;
      Level.bgmName = record.description;
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  private byte[] buildSaveBytes() {
    // A null playerName is replaced in saveData itself before the record is built; the description
    // is always written empty.
    if (saveData.playerName == null) {
      saveData.playerName = "";
    }
    SaveRecord record = new SaveRecord(saveData.playerName, saveData.frameLimit, saveData.spriteRows, saveData.spriteCols, saveData.startMap, saveData.animSpeed, saveData.hitRadius, "");

    return record.serialize();
  }

  private void initScreen() {
    // Records the real canvas size, opens the clip to the whole screen and picks the font.
    screenWidth = getWidth();
    screenHeight = getHeight();
    textRows = 3;

    graphics.setClip(0, 0, screenWidth, screenHeight);
    // In Font.getFont(face, style, size), size 8 is SIZE_SMALL and 0 is SIZE_MEDIUM, so the small
    // size is used when smallFont is false and medium when it is true.
    Font font = Font.getFont(0, 0, !smallFont ? 8 : 0);
    graphics.setFont(font);
    lineHeight = 17;
    charWidth = font.charWidth(TextStrings.zeroDigit);
  }

  private void initParticles(int particleCount)
  {
    particleSpeed = new float[particleCount];
    particleStep = new int[particleCount];
    particleX = new int[particleCount];
    particleY = new int[particleCount];
    particleFrame = new int[particleCount];
    particleTransform = new int[particleCount];

    // Starting values: step and speed 1..3, frame 0..4, any of the eight transforms, y 0..199, and
    // x from nextInt() % 176 + originX, which may be negative.
    for (int i = 0; i < particleCount; i++) {
      particleStep[i] = (Math.abs(Actor.random.nextInt() % 3) + 1);
      particleSpeed[i] = (Math.abs(Actor.random.nextInt() % 3) + 1);
      particleX[i] = (Actor.random.nextInt() % 176 + originX);
      particleY[i] = Math.abs(Actor.random.nextInt() % 200);
      particleFrame[i] = Math.abs(Actor.random.nextInt() % 5);
      particleTransform[i] = Math.abs(Actor.random.nextInt() % 8);
    }
  }

  private void loadFlags(RecordStore rs, int id) {
    try {
      // One byte per flag in order; a zero byte sets the flag and any other value leaves it as it
      // is, so flags are never cleared here. A short record stops at the EOFException, keeping the
      // flags already read.
      byte[] data = rs.getRecord(id);
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bis);
      for (int i = 0; i < saveData.switchFlags.length; i++) {
        if (dis.readByte() == 0) {
          saveData.switchFlags[i] = true;
        }
      }
      dis.close();
      bis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void centerOrigin() {
    // Centres the 176x200 design area: a 240x320 canvas gives originX 32 and originY 60, and a
    // smaller canvas gives a negative origin.
    originX = (canvasWidth - 176) / 2;
    originY = (canvasHeight - 200) / 2;
  }

  private void loadPartyIds(RecordStore rs, int id)
  {
    try {
      // One 4-byte big-endian int per party slot, as DataInputStream reads it; a short record
      // keeps the slots read before the end.
      byte[] data = rs.getRecord(id);
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bis);
      for (int i = 0; i < saveData.partyIds.length; i++) {
        int item = dis.readInt();
        saveData.partyIds[i] = item;
      }
      dis.close();
      bis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showLogo()
  {
    // Plays the 19-frame logo strip once at 100 ms a frame, about 1.9 s, holds the last frame for
    // a second, then fades the music. Frames are painted over the previous one without clearing.
    Level.playMusic("/sound/system/", "logo.mid", 1);

    Sprite logoSprite = loadSprite("/images/system/e7play.png", 19, 1);
    logoSprite.setPosition((canvasWidth - logoSprite.getWidth()) / 2, (canvasHeight - logoSprite.getHeight()) / 2);
    int k = 0;
    do
    {
      logoSprite.paint(graphics);
      flushGraphics();
      logoSprite.nextFrame();
      pause(100);
      k++; } while (k < 19);
    pause(1000);
    Level.fadeOutMusic(false, 0); }

  private void loadItems(RecordStore rs, int id) {
    try {
      // Each record is copied byte by byte into the block GameData returns, filling it in place;
      // an exception stops the copy there and earlier blocks keep their data.
      int count = 0;
      for (int i = 0; i < saveData.mapIds.length; i++) {
        // Records are read one after another from id, counting only mapIds that have a block. If
        // the second block is null, the third comes from id + 1. Each record must be at least as
        // long as its block.
        byte[] dst = saveData.getDataBlock(saveData.mapIds[i]);
        if (dst != null) {
          byte[] record = rs.getRecord(id + count);
          for (int idx = 0; idx < dst.length; idx++) {
            dst[idx] = record[idx];
          }
          count++;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showTitle() {
    System.out.println(new StringBuffer().append(getWidth()).append(" ").append(getHeight()).toString());

    // Runs until the first key after the fade, with the menu sprites hidden and the prompt
    // blinking over the particles.
    fadeIn();
    waitKeysReleased(this);
    Level.playMusic("/sound/system/", "title.mid", -1);

    pushKeySprite.setVisible(true);
    selectSprite.setVisible(false);
    textSprite.setVisible(false);
    cursorSprite.setVisible(false);

    int t = 0;
    // t gains 200 per 200 ms frame: at 200 to 800 the prompt shows, and at 1000 it hides for one
    // frame and t resets, so it is off one frame in five.
    int freq = 1000;
    // Any non-zero state ends the loop, including the -6/-7 soft key values; menuLoop then waits
    // for release first.
    while (getKeyStates() == 0) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      layers.paint(graphics, 0, 0);
      t += 200;
      if (t >= freq) {
        pushKeySprite.setVisible(false);
        t = 0;
      }
      else {
        pushKeySprite.setVisible(true);
      }

      drawParticles(0, 0, 176, 200, particleCount, originX, originY);
      clearLetterbox(graphics);
      // While GameData.loading is set, a red warning line is drawn across the middle of the canvas
      // every frame.
      if (GameData.loading) {
        graphics.setColor(255, 0, 0);
        graphics.drawString("這是不能賣的版本", 0, canvasHeight / 2, 0);
      }
      flushGraphics();
      pause(200);
    }
  }

  private void menuLoop() {
    waitKeysReleased(this);
    pushKeySprite.setVisible(false);
    selectSprite.setVisible(true);
    textSprite.setVisible(true);
    cursorSprite.setVisible(true);

    positionCursor();
    // Input is handled after the flush, and the 200 ms pause limits a held direction to about five
    // menu moves per second.
    while (running) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      layers.paint(graphics, 0, 0);
      drawParticles(0, 0, 176, 200, particleCount, originX, originY);
      clearLetterbox(graphics);
      if (GameData.loading) {
        graphics.setColor(255, 0, 0);
        graphics.drawString("這是不能賣的版本", 0, canvasHeight / 2, 0);
      }
      flushGraphics();
      updateMenu();
      pause(200);
    }
  }

  private void updateMenu() {
    int key = getKeyStates();
    // 2, 64 and 256 are GameCanvas UP_PRESSED, DOWN_PRESSED and FIRE_PRESSED; -6 is the soft key
    // value from the override. Up from entry 0 wraps to 4, and down from 4 wraps to 0.
    if (key == 2)
    {
      menuIndex -= 1;
      if (menuIndex < 0)
        menuIndex = 4;
    }
    else if (key == 64)
    {
      menuIndex += 1;
      if (menuIndex > 4)
        menuIndex = 0;
    }
    else if ((key == 256) || (key == -6))
    {
      activateSelection();
    }
    // Runs every tick even without input, which also drives the cursor jiggle.
    positionCursor();
  }

  private void activateSelection() {
    // Each choice blocks until it finishes; after a game ends the scene has already been rebuilt
    // and the menu loop carries on.
    switch (menuIndex) {
    case 0:
      newGame();
      break;
    case 1:
      loadGame();
      break;
    case 2:
      showOptions();
      break;
    case 3:
      openUrl("");
      break;
    case 4:
      exitGame();
    }
  }

  private void positionCursor()
  {
    textSprite.setVisible(true);
    // Rows are 8 pixels apart, so entry n shows textSprite frame n at selectSprite's y + 8n, with
    // the cursor 2 pixels left of the panel.
    switch (menuIndex) {
    case 0:
      textSprite.setFrame(0);
      cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 2, selectSprite.getY());
      textSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY());
      break;
    case 1:
      textSprite.setFrame(1);
      cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 2, selectSprite.getY() + 8);
      textSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY() + 8);
      break;
    case 2:
      textSprite.setFrame(2);
      cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 2, selectSprite.getY() + 16);
      textSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY() + 16);
      break;
    case 3:
      textSprite.setFrame(3);
      cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 2, selectSprite.getY() + 24);
      textSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY() + 24);
      break;
    case 4:
      textSprite.setFrame(4);
      cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 2, selectSprite.getY() + 32);
      textSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY() + 32);
    }

    // The position was just reset, so the cursor alternates between one pixel right and one pixel
    // left of its spot.
    if (cursorPhase) {
      cursorPhase = false;
      cursorSprite.move(1, 0);
    }
    else {
      cursorPhase = true;
      cursorSprite.move(-1, 0);
    }
  }

  private void newGame() {
	// Turns false when restoring a save fails or none exists; the game is then not launched and
	// the title resumes.
	boolean started = true;
    resetState();

    Image hintImage = loadImage("/images/system/title_saveupdata.png");
    SaveManager manager = new SaveManager(this, graphics);
    // A fresh save is written and checked first; if that fails, the memoryLowMessage text is shown
    // and the game exits.
    if (!manager.saveAndVerify(saveData, buildSaveBytes())) {
      showMessage(hintImage, TextStrings.memoryLowMessage());
      exitGame();
    }

    if (GameData.saving) {
      // With GameData.saving set, a store needing repair is migrated from the update store and
      // then restored from the init store; otherwise an init-store save is restored when
      // hasSave(true) reports one.
      if (manager.needsRepair()) {
        if (manager.migrateToInit(manager.openUpdateStore(), false)) {
          showMessage(hintImage, TextStrings.readSuccessMessage());
          manager.restoreFromStore(manager.openInitStore());
        } else {
          showMessage(hintImage, TextStrings.readFailMessage());
          started = false;
        }
      } else if (manager.hasSave(true)) {
        manager.restoreFromStore(manager.openInitStore());
      } else {
        showMessage(hintImage, TextStrings.noPreviousRecordMessage());
        showMessage(hintImage, TextStrings.readFailReasons());
        started = false;
      }
    }

    if (started) {
      // Title sprites are dropped before GameScreen is built; cursorSprite and pixelBuffer stay
      // because GameScreen receives them.
      releaseResources();
      Level.fadeOutMusic(false, 0);
      GameScreen game = new GameScreen(this, graphics, cursorSprite, pixelBuffer, saveData);
      loadUnlocks();
      // gameLoop blocks until the game ends; clearing GameScreen.instance and rebuilding the scene
      // then bring back the title.
      game.gameLoop();
      GameScreen.instance = null;

      buildScene();
      Level.fadeOutMusic(false, 0);
      Level.playMusic("/sound/system/", "title.mid", -1);
      fadeIn();
    }
  }

  private void loadGame() {
    resetState();
    SaveManager manager = new SaveManager(this, graphics);
    // Without a main save, the no-record text is drawn in red until a key is pressed, redrawn with
    // no pause between frames.
    if (manager.hasMainSave(true)) {
      releaseResources();
      Level.fadeOutMusic(false, 0);
      manager.restoreFromStore(manager.openMainStore());
      // Runs after restoreFromStore and reads records 8 onward into the fresh saveData before
      // GameScreen receives it.
      loadSaveData(manager);
      GameScreen game = new GameScreen(this, graphics, cursorSprite, pixelBuffer, saveData);
      ViewBase.wipeIn(5);
      game.gameLoop();
      GameScreen.instance = null;

      buildScene();
      Level.fadeOutMusic(false, 0);
      Level.playMusic("/sound/system/", "title.mid", -1);
      fadeIn();
    } else {
      waitKeysReleased(this);
      while (getKeyStates() == 0) {
        graphics.setColor(255, 0, 0);
        graphics.drawString(TextStrings.noRecordMessage(), 0, canvasHeight / 2, 0);
        flushGraphics();
      }
    }
  }

  private static void exitGame() {
    // Fades the music before asking the MIDlet to exit.
    Level.fadeOutMusic(false, 0);
    RPGMIDlet.instance.exitApp();
  }

  private void showOptions() {
    // Blocks until the options menu returns.
    new OptionsMenu(cursorSprite, this, graphics).run();
  }

  private void resetState() {
    // Gives a game a clean start: clears Trigger.aborted, replaces the MIDlet's data cache and
    // creates a fresh GameData and party.
    Trigger.aborted = false;
    RPGMIDlet.instance.dataLoader = new DataCache();
    saveData = new GameData();
    initGameData();
  }

  private static void initGameData() {
    RPGMIDlet.instance.partyManager = new PartyManager();
    // The new party recruits ids 1 through 5 in that order.
    RPGMIDlet.instance.partyManager.recruitById(1);
    RPGMIDlet.instance.partyManager.recruitById(2);
    RPGMIDlet.instance.partyManager.recruitById(3);
    RPGMIDlet.instance.partyManager.recruitById(4);
    RPGMIDlet.instance.partyManager.recruitById(5);
  }

  private void releaseResources() {
    // Drops title-only objects so they can be reclaimed before a game; buildScene must run before
    // the title is drawn again.
    layers = null;
    backgroundSprite = null;
    selectSprite = null;
    textSprite = null;
    pushKeySprite = null;
    goldSprite = null;
    particleFrame = null;
    particleSpeed = null;
    particleStep = null;
    particleX = null;
    particleY = null;
    particleTransform = null;
    System.gc();
  }

  private void fadeIn() {
    // Clears pixelBuffer to 0, then shows five 200 ms frames of the background with the buffer
    // drawn over it 5 times in the first frame, then 4, 3, 2 and 1 in the last.
    ViewBase.fillArray(pixelBuffer, 0);
    backgroundSprite.setPosition((canvasWidth - backgroundSprite.getWidth()) / 2, (canvasHeight - backgroundSprite.getHeight()) / 2);
    for (int i = 0; i < 5; i++) {
      clearLetterbox(graphics);
      backgroundSprite.paint(graphics);
      for (int j = i; j < 5; j++) {
        ViewBase.drawBuffer(graphics, pixelBuffer);
      }
      flushGraphics();
      pause(200);
    }
    backgroundSprite.setPosition((canvasWidth - backgroundSprite.getWidth()) / 2, (canvasHeight - backgroundSprite.getHeight()) / 2);
  }

  private void loadUnlocks() {
    RecordStore rs = recordManager.openMainStore();
    try {
      // Sets a flag only when its byte is zero and its index appears in saveData.itemIds; a zero
      // byte at index 7 sets flag 7 only if some itemIds entry equals 7.
      byte[] data = rs.getRecord(9);
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bis);
      for (int x = 0; x < saveData.switchFlags.length; x++) {
        if (dis.readByte() == 0) {
          for (int i = 0; i < saveData.itemIds.length; i++) {
            if (x == saveData.itemIds[i]) {
              saveData.switchFlags[x] = true;
            }
          }
        }
      }
      dis.close();
      bis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    SaveManager.closeStore(rs);
  }

  private void loadConfig() {
    // Reads the config in fixed order: width, height, key layout byte, four booleans and two UTF
    // strings. A missing resource keeps the defaults, and a short one keeps what was read before
    // the IOException.
    InputStream in = MIDletBridge.getResourceAsStream(getClass(), "/text/set");
    if (in != null) {
      DataInputStream dis = new DataInputStream(in);
      try {
        canvasWidth = dis.readInt();
        canvasHeight = dis.readInt();
        keyLayout = dis.readByte();
        GameData.soundEnabled = dis.readBoolean();
        GameData.paused = dis.readBoolean();
        GameData.inBattle = dis.readBoolean();
        smallFont = dis.readBoolean();
        GameData.backupVendorName = dis.readUTF();
        GameData.backupSuiteName = dis.readUTF();
        in.close();
        dis.close();
      } catch (IOException e) {
        System.err.println("read screen size error!!");
        e.printStackTrace();
        try {
          dis.close();
        } catch (IOException closeError) {
        }
      }
    }
  }

  // Maps the device-specific soft key codes to -6 / -7 according to keyLayout
  @Override
  public final int getKeyStates()
  {
    int key = 0;
    key = lastKey;
    lastKey = 0;
    // Layout 0 passes -7 and -6 through, layouts 1 and 2 map -22/-21, layout 3 swaps -7 and -6,
    // and layout 4 maps -11/-10. Any other code is discarded and the real key bitmask is returned.
    if (keyLayout == 0) {
      switch (key) {
      case -7:
        return -7;
      case -6:
        return -6;
      }
    }
    else if (keyLayout == 1) {
      switch (key) {
      case -22:
        return -7;
      case -21:
        return -6;
      }
    }
    else if (keyLayout == 2) {
      switch (key) {
      case -22:
        return -7;
      case -21:
        return -6;
      }
    }
    else if (keyLayout == 3) {
      switch (key) {
      case -7:
        return -6;
      case -6:
        return -7;
      }
    }
    else if (keyLayout == 4) {
      switch (key) {
      case -11:
        return -7;
      case -10:
        return -6;
      }
    }
    return super.getKeyStates();
  }

  @Override
  public final void keyPressed(int keyCode) {
    // Only the latest code is kept; a second press before the next getKeyStates overwrites the
    // first.
    lastKey = keyCode;
  }

  @Override
  public final void keyRepeated(int keyCode) {
    lastKey = keyCode;
  }

  @Override
  public final void run() {
    // With GameData.menuOpen set the title is skipped: a new game runs and the app exits when it
    // returns; otherwise logo, title and menu run in order on this thread.
    if (GameData.menuOpen) {
      newGame();
      exitGame();
    }
    else {
      showLogo();
      showTitle();
      menuLoop();
    }
  }
}
