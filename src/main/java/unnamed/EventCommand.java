/*
 * Carries out parsed event-script commands against the shared GameScreen.instance,
 * RPGMIDlet.instance and TitleCanvas state. The constructor reads a kind-specific run of fields
 * from a DataInputStream into a few general slots (text, flag, value, width, height, x, y, delay).
 * Each instance method then reads those slots under its own meaning, so the byte layout for a kind
 * and the method that uses it must agree. Most routines draw straight to
 * GameScreen.instance.graphics and block the calling thread in their own loops with
 * TitleCanvas.pause until an animation ends or a key arrives. Static helpers play intros, show
 * text pages, ask a yes/no question and clear screen state that other commands set.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class EventCommand extends ViewBase {
    /**
     * General-purpose operand slots whose meaning is set by each method. For example, shakeScreen
     * reads value as amplitude, width as pause and height as total span, while fadeColor reads
     * width, height and x as red, green and blue.
     */
    public String text;
    public boolean flag;
    public int value;
    public int width;
    public int height;
    public int x;
    public int y;
    public int delay;

    /**
     * Reads fields in the exact order the record stores them for kind. For kind 7 that is five
     * big-endian ints (20 bytes) into value, width, height, x and y, the shape applyVariableOp
     * reads. Kinds not listed read nothing, and every slot keeps its Java default (null, false,
     * 0). On a read error the trace is printed; fields read before the error keep their values and
     * later ones stay at their defaults.
     */
    public EventCommand(DataInputStream stream, byte kind) {
        // kind is stored on ViewBase before any read, so it is set even when reading fails.
        super.kind = kind;
        switch (kind) {
            case 4: try { text = stream.readUTF(); } catch (Exception e) { e.printStackTrace(); } break;
            case 5: try { flag = stream.readBoolean(); value = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 6: try { value = stream.readInt(); flag = stream.readBoolean(); } catch (Exception e) { e.printStackTrace(); } break;
            case 7: try { value = stream.readInt(); width = stream.readInt(); height = stream.readInt(); x = stream.readInt(); y = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 8: try { value = stream.readInt(); flag = stream.readBoolean(); } catch (Exception e) { e.printStackTrace(); } break;
            case 12: try { value = stream.readInt(); text = stream.readUTF(); } catch (Exception e) { e.printStackTrace(); } break;
            case 14: try { value = stream.readInt(); text = stream.readUTF(); width = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 15: try { value = stream.readInt(); flag = stream.readBoolean(); width = stream.readInt(); height = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 16: try { flag = stream.readBoolean(); value = stream.readInt(); width = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 17: try { text = stream.readUTF(); value = stream.readInt(); width = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 18: try { value = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 20: try { flag = stream.readBoolean(); } catch (Exception e) { e.printStackTrace(); } break;
            case 21: try { value = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 22: try { value = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 23: try { value = stream.readInt(); width = stream.readInt(); height = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 24: try { value = stream.readInt(); width = stream.readInt(); height = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 25: try { value = stream.readInt(); width = stream.readInt(); height = stream.readInt(); x = stream.readInt(); y = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 26: try { value = stream.readInt(); width = stream.readInt(); height = stream.readInt(); x = stream.readInt(); y = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            // Only this kind fills delay. Its seven fields match what scrollImage uses: image
            // name, direction, window size, window position and per-step pause.
            case 27: try { text = stream.readUTF(); value = stream.readInt(); width = stream.readInt(); height = stream.readInt(); x = stream.readInt(); y = stream.readInt(); delay = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 30: try { text = stream.readUTF(); } catch (Exception e) { e.printStackTrace(); } break;
            case 34: try { flag = stream.readBoolean(); value = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 35: try { value = stream.readInt(); flag = stream.readBoolean(); } catch (Exception e) { e.printStackTrace(); } break;
            case 39: try { flag = stream.readBoolean(); } catch (Exception e) { e.printStackTrace(); } break;
            case 41: try { flag = stream.readBoolean(); } catch (Exception e) { e.printStackTrace(); } break;
            case 42: try { value = stream.readInt(); width = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 44: try { value = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 45: try { value = stream.readInt(); } catch (Exception e) { e.printStackTrace(); } break;
            case 46: try { text = stream.readUTF(); } catch (Exception e) { e.printStackTrace(); } break;
        }
    }

    public static void openSaveMenu() {
        GameScreen.instance.showSaveMenu();
    }

    public static void fadeOut() {
        ViewBase.wipeOut(5);
        ViewBase.wipeIn(5);
    }

    /**
     * Plays the title sequence. Two cloud sprites scroll right behind the frame and logo, the
     * scene fades in under a shrinking stack of overlay copies, the screen holds until
     * TitleCanvas.waitForKey returns for 256, and then it fades out. Images are loaded on every
     * call; an IOException anywhere ends the sequence and skips straight to System.gc and
     * refreshScreen.
     */
    private void playTitleIntro() {
        // Vertical distance of the cloud row below TitleCanvas.originY; moveClouds draws the logo
        // 18 pixels below that row.
        final int offset = 42;
        int eventOriginY = TitleCanvas.originY;
        try {
            Image cloudImage = Image.createImage("/images/system/cloud.png");
            Sprite cloud1 = new Sprite(cloudImage);
            cloud1.setPosition(TitleCanvas.originX, eventOriginY + offset);
            Sprite cloud2 = new Sprite(cloudImage);
            // cloud2 starts flush against cloud1's right edge, so the pair forms one continuous
            // strip that moveClouds can wrap.
            cloud2.setPosition(cloud1.getX() + cloud1.getWidth(), eventOriginY + offset);

            Image frameImage = Image.createImage("/images/system/frame.png");
            Image logoImage = Image.createImage("/images/system/logo.png");

            // iconPixels is the buffer that drawBuffer paints. The loops below paint it a varying
            // number of times per frame to step the fade.
            ViewBase.fillArray(GameScreen.instance.iconPixels, 0x15000000);
            GameScreen.instance.refreshScreen();

            // 淡入標題背景
            for (int i = 0; i < 5; i++) {
                TitleCanvas.fillScreen(GameScreen.instance.graphics, 0xFFFFFF);
                moveClouds(cloud1, cloud2, frameImage, logoImage, eventOriginY + offset);
                // Frame i paints the overlay 5 - i times: 5, 4, 3, 2 and then 1 copy for i = 0 to
                // 4. Each frame is therefore covered by one fewer copy than the last.
                for (int j = i; j < 5; j++) {
                    ViewBase.drawBuffer(GameScreen.instance.graphics, GameScreen.instance.iconPixels);
                }
                GameScreen.instance.flushGraphics();
                TitleCanvas.pause(100);
            }

            // One more frame with no overlay at all shows the title in full before the wait.
            TitleCanvas.fillScreen(GameScreen.instance.graphics, 0xFFFFFF);
            moveClouds(cloud1, cloud2, frameImage, logoImage, eventOriginY + offset);
            GameScreen.instance.flushGraphics();
            // The fade-out below starts only after TitleCanvas.waitForKey returns for 256.
            TitleCanvas.waitForKey(GameScreen.instance.canvas, 256);
            ViewBase.fillArray(GameScreen.instance.iconPixels, 0x55000000);

            // 淡出目前背景
            for (int i = 0; i < 5; i++) {
                // Frame i paints i copies (0, 1, 2, 3, 4). The screen is not cleared between these
                // frames, so copies also pile up across frames, ten in total.
                for (int j = 0; j < i; j++) {
                    ViewBase.drawBuffer(GameScreen.instance.graphics, GameScreen.instance.iconPixels);
                }
                GameScreen.instance.flushGraphics();
                TitleCanvas.pause(33);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs both after a finished sequence and after a load failure. It requests a collection
        // once the local images are out of scope, then redraws through refreshScreen.
        System.gc();
        GameScreen.instance.refreshScreen();
    }

    /**
     * Plays the opening crawl. The map image enters past the right edge of a 176-pixel-wide view
     * window and slides left, while the text image slides right from fully off the left edge. Both
     * move 1 pixel per frame, with TitleCanvas.pause(50) between frames.
     */
    private static void playOpenIntro() {
        try {
            Image mapImage = Image.createImage("/images/system/openimage.png");
            javax.microedition.lcdui.game.Layer layerMap = new Sprite(mapImage, mapImage.getWidth(), mapImage.getHeight());
            Image textImage = Image.createImage("/images/system/opentext.png");
            javax.microedition.lcdui.game.Layer layerText = new Sprite(textImage, textImage.getWidth(), textImage.getHeight());
            Image frameImage = Image.createImage("/images/system/openframe.png");
            Sprite layerFrame = new Sprite(frameImage, frameImage.getWidth(), frameImage.getHeight());

            // The text starts one full width left of the window, so it is hidden at first; the map
            // starts at x 176, just past the window's right edge.
            layerText.setPosition(-layerText.getWidth(), 50);
            layerMap.setPosition(176, 0);

            LayerManager manager = new LayerManager();
            manager.setViewWindow(0, 0, 176, 200);
            // LayerManager paints index 0 on top, so the text lies above the frame, and the frame
            // above the map.
            manager.append(layerText);
            manager.append(layerFrame);
            manager.append(layerMap);

            GameScreen.instance.graphics.setColor(0, 0, 0);

            // Ends once the text's left edge reaches 176, which takes its width plus 176 steps; a
            // 100-pixel-wide text image needs 276 frames.
            while (layerText.getX() < 176) {
                TitleCanvas.fillScreen(GameScreen.instance.graphics, 0xFFFFFF);
                manager.paint(GameScreen.instance.graphics, TitleCanvas.originX, TitleCanvas.originY);
                TitleCanvas.clearLetterbox(GameScreen.instance.graphics);
                GameScreen.instance.flushGraphics();
                // A key value of 256 ends the crawl at once. It is checked after each frame is
                // shown and before the next move.
                if (GameScreen.instance.getKeys() == 256) {
                    break;
                }
                TitleCanvas.pause(50);
                layerMap.move(-1, 0);
                layerText.move(1, 0);
            }
        } catch (IOException e) {
            System.out.println("圖片載入錯誤");
        }
        // Runs after a finished crawl, a skipped crawl and a load failure alike.
        GameScreen.instance.refreshScreen();
    }

    /**
     * Redraws message at (x, y) every pause(500) until getKeys returns non-zero; in MIDP, anchor 0
     * means top-left. refreshScreen runs once first, and the screen is not cleared between
     * redraws.
     */
    private static void showMessage(String message, int x, int y) {
        GameScreen.instance.refreshScreen();
        while (GameScreen.instance.getKeys() == 0) {
            GameScreen.instance.graphics.setColor(255, 255, 255);
            GameScreen.instance.graphics.drawString(message, x, y, 0);
            GameScreen.instance.flushGraphics();
            TitleCanvas.pause(500);
        }
    }

    /**
     * Shows image at the screen origin, lines starting 30 pixels down and lineHeight apart, and
     * the speakWait icon at (162, 150) from the origin. It then busy-waits until
     * canvas.getKeyStates reports a key, polling the GameCanvas directly rather than through
     * getKeys, and refreshes before returning.
     */
    private static void showTextPage(Image image, String[] lines) {
        GameScreen.instance.refreshScreen();
        int drawX = TitleCanvas.originX + 0, drawY = TitleCanvas.originY + 0;
        GameScreen.instance.graphics.drawImage(image, drawX, drawY, 0);
        GameScreen.instance.graphics.setColor(255, 255, 255);
        for (int i = 0; i < lines.length; i++) {
            int lineX = TitleCanvas.originX + 4;
            int lineY = TitleCanvas.originY + 30 + TitleCanvas.lineHeight * i;
            GameScreen.instance.graphics.drawString(lines[i], lineX, lineY, 0);
        }
        GameScreen.instance.graphics.drawImage(GameScreen.instance.speakWait, TitleCanvas.originX + 162, TitleCanvas.originY + 150, 0);
        GameScreen.instance.flushGraphics();
        do {} while (GameScreen.instance.canvas.getKeyStates() == 0);
        GameScreen.instance.refreshScreen();
    }

    /**
     * Wraps and advances the cloud strip, then draws the fixed frame and logo on top; it is called
     * once per frame. When a cloud's x passes originX + 176, that cloud is placed directly left of
     * the other. For example, with originX 0, width 176, cloud1 at 177 and cloud2 at 1, cloud1
     * moves to 1 - 176 = -175.
     */
    private static void moveClouds(Sprite cloud1, Sprite cloud2, Image frameImage, Image logoImage, int yOffset) {
        if (cloud1.getX() > TitleCanvas.originX + 176) {
            cloud1.setPosition(cloud2.getX() - cloud1.getWidth(), yOffset);
        }
        if (cloud2.getX() > TitleCanvas.originX + 176) {
            cloud2.setPosition(cloud1.getX() - cloud2.getWidth(), yOffset);
        }
        cloud1.move(1, 0);
        cloud2.move(1, 0);
        // The clouds are painted before the frame and logo, so they appear underneath them, and
        // clearLetterbox runs last.
        cloud1.paint(GameScreen.instance.graphics);
        cloud2.paint(GameScreen.instance.graphics);
        GameScreen.instance.graphics.drawImage(frameImage, TitleCanvas.originX + 0, TitleCanvas.originY + 0, 0);
        GameScreen.instance.graphics.drawImage(logoImage, TitleCanvas.originX + 3, yOffset + 18, 0);
        TitleCanvas.clearLetterbox(GameScreen.instance.graphics);
    }

    /**
     * Yes/no prompt in two phases. First the lines and the speakWait icon are shown until getKeys
     * returns non-zero. Then a loop redraws the image, lines, speak frame, both options and the
     * cursor every pause(200). It returns true only when 256 is read while the upper option
     * (yesText) is selected. Selection starts on the lower option (noText), so an immediate 256
     * answers false.
     */
    private static boolean askChoice(Image image, String[] lines) {
        GameScreen.instance.refreshScreen();
        // drawY and ay are the two option rows, 17 pixels apart; the cursor takes their y and sits
        // at originX + 8.
        int drawX = TitleCanvas.originX + 30, drawY = TitleCanvas.originY + 172, ay = TitleCanvas.originY + 189;
        GameScreen.instance.graphics.setColor(255, 255, 255);
        GameScreen.instance.graphics.drawImage(image, TitleCanvas.originX + 0, TitleCanvas.originY + 0, 0);
        GameScreen.instance.graphics.drawImage(GameScreen.instance.speakWait, TitleCanvas.originX + 162, TitleCanvas.originY + 150, 0);
        for (int i = 0; i < lines.length; i++) {
            GameScreen.instance.graphics.drawString(lines[i], TitleCanvas.originX + 4, TitleCanvas.originY + 30 + TitleCanvas.lineHeight * i, 0);
        }
        GameScreen.instance.flushGraphics();
        // Busy-waits with no pause; any non-zero key value ends the first phase.
        do {} while (GameScreen.instance.getKeys() == 0);
        GameScreen.instance.refreshScreen();

        String option1 = TextStrings.yesText();
        String option2 = TextStrings.noText();
        boolean selected = false;
        while (true) {
            int cursorX;
            int cursorY;
            GameScreen.instance.graphics.setColor(255, 255, 255);
            GameScreen.instance.graphics.drawImage(image, TitleCanvas.originX + 0, TitleCanvas.originY + 0, 0);
            TextBlock.drawSpeakFrame(TitleCanvas.originX + 0, TitleCanvas.originY + 158);
            for (int i = 0; i < lines.length; i++) {
                GameScreen.instance.graphics.drawString(lines[i], TitleCanvas.originX + 4, TitleCanvas.originY + 30 + TitleCanvas.lineHeight * i, 0);
            }
            GameScreen.instance.graphics.setColor(58, 60, 39);
            GameScreen.instance.graphics.drawString(option1, drawX, drawY, 0);
            GameScreen.instance.graphics.drawString(option2, drawX, ay, 0);
            GameScreen.instance.graphics.setColor(255, 255, 0);
            if (selected) {
                cursorX = TitleCanvas.originX + 8;
                cursorY = drawY;
            } else {
                cursorX = TitleCanvas.originX + 8;
                cursorY = ay;
            }
            GameScreen.instance.cursorSprite.setPosition(cursorX, cursorY);
            GameScreen.instance.cursorSprite.paint(GameScreen.instance.graphics);
            GameScreen.instance.flushGraphics();
            int keyState = GameScreen.instance.getKeys();
            // Key value 2 moves the cursor to the upper option and 64 to the lower. Any other
            // value keeps the current selection, and the loop goes on after the pause.
            switch (keyState) {
                case 2:
                    selected = true;
                    break;
                case 64:
                    selected = false;
                    break;
                case 256:
                    TitleCanvas.waitKeysReleased(GameScreen.instance.canvas);
                    return selected;
            }
            TitleCanvas.pause(200);
        }
    }

    /**
     * Sets points to getMaxHp(0) and mp to getMaxMp() for every member of partyManager.items. An
     * empty list changes nothing, and each element must be a Hero or the cast throws
     * ClassCastException.
     */
    public static void refreshSprites() {
        for (int i = 0; i < RPGMIDlet.instance.partyManager.items.size(); i++) {
            Hero hero = (Hero) RPGMIDlet.instance.partyManager.items.elementAt(i);
            hero.points = hero.getMaxHp(0);
            hero.mp = hero.getMaxMp();
        }
    }

    public static void resetBuffers() {
        GameScreen.instance.animSprite = null;
        GameScreen.instance.animTicks = 0;
        GameScreen.instance.frameDelays = null;
        GameScreen.instance.running = false;
    }

    public final void openUrl() {
        TitleCanvas.openUrl(text);
    }

    /**
     * Fills the screen with 0, shows the exit prompt roughly centred, waits for a key through
     * showMessage, and then calls GameScreen.instance.stop(true). The x position assumes every
     * character is charWidth wide. For example, canvasWidth 176, a 10-character prompt and
     * charWidth 12 give x = (176 - 120) / 2 = 28. y is half the canvas height; with the top-left
     * anchor, the text's top edge lands there.
     */
    public final void showCenteredText() {
        TitleCanvas.fillScreen(GameScreen.instance.graphics, 0);
        String message = TextStrings.exitGamePrompt();
        int msgX = (TitleCanvas.canvasWidth - message.length() * TitleCanvas.charWidth) / 2, msgY = TitleCanvas.canvasHeight / 2;
        showMessage(message, msgX, msgY);
        GameScreen.instance.stop(true);
    }

    public final void setPaused() {
        boolean flag = this.flag;
        GameScreen.instance.paused = flag;
    }

    public final void sleepFor() {
        TitleCanvas.pause(value);
    }

    /**
     * Loads the common event whose id is value and calls run on it directly, so this command
     * carries on only after run returns.
     */
    public final void runCommonEvent() {
        Level.loadCommonEvent(value).run();
    }

    public static void clearPixels() {
        // overlay is the array that fadeBuffer installs; nulling it drops what fadeBuffer left
        // there.
        GameScreen.instance.overlay = null;
    }

    public static void clearLayers() {
        // layers holds the LayerManager that scrollImage creates.
        GameScreen.instance.layers = null;
    }

    public static void clearSprite() {
        // foreground is the Sprite that createSprite builds. After this, applyTransform does
        // nothing until createSprite runs again.
        GameScreen.instance.foreground = null;
    }

    /**
     * flag true passes value to addActiveById, false to removeActiveById; any handling of repeated
     * or unknown ids belongs to partyManager.
     */
    public final void setPartyMember() {
        boolean flag = this.flag;
        int value = this.value;
        if (flag) {
            RPGMIDlet.instance.partyManager.addActiveById(value);
        } else {
            RPGMIDlet.instance.partyManager.removeActiveById(value);
        }
    }

    /**
     * value 0 plays Actor.downFrames, 3 upFrames, 6 leftFrames and 9 rightFrames; any other value
     * shows nothing. Each listed frame is set on sprite, the screen is repainted with
     * repaintFrame, and the thread pauses 50 before the next frame, so a run lasts about the array
     * length times 50.
     */
    public final void animateFrames(Sprite sprite) {
        int value = this.value;
        switch (value) {
            case 0:
                for (int i = 0; i < Actor.downFrames.length; i++) {
                    sprite.setFrame(Actor.downFrames[i]);
                    GameScreen.instance.repaintFrame();
                    TitleCanvas.pause(50);
                }
                break;
            case 3:
                for (int i = 0; i < Actor.upFrames.length; i++) {
                    sprite.setFrame(Actor.upFrames[i]);
                    GameScreen.instance.repaintFrame();
                    TitleCanvas.pause(50);
                }
                break;
            case 6:
                for (int i = 0; i < Actor.leftFrames.length; i++) {
                    sprite.setFrame(Actor.leftFrames[i]);
                    GameScreen.instance.repaintFrame();
                    TitleCanvas.pause(50);
                }
                break;
            case 9:
                for (int i = 0; i < Actor.rightFrames.length; i++) {
                    sprite.setFrame(Actor.rightFrames[i]);
                    GameScreen.instance.repaintFrame();
                    TitleCanvas.pause(50);
                }
                break;
        }
    }

    /**
     * Keeps four on/off bits per event in level.selfSwitches, indexed by event.slot. value 0 to 3
     * picks bit 0 to 3, and flag sets or clears it. Clearing masks against the low four bits only,
     * so bits 4 to 7 are cleared too: 0x3F with value 1 and flag false gives 0x3F & 0x0D = 0x0D.
     * Values outside 0 to 3 write the byte back unchanged.
     */
    public final void setSelfSwitch(GameEvent event) {
        int value = this.value;
        boolean flag = this.flag;
        byte extra = GameScreen.instance.level.selfSwitches[event.slot];
        switch (value) {
            case 0:
                if (flag) {
                    extra = (byte)(extra | 0x1);
                } else {
                    extra = (byte)(extra & 0x0E);
                }
                break;
            case 1:
                if (flag) {
                    extra = (byte)(extra | 0x2);
                } else {
                    extra = (byte)(extra & 0x0D);
                }
                break;
            case 2:
                if (flag) {
                    extra = (byte)(extra | 0x4);
                } else {
                    extra = (byte)(extra & 0x0B);
                }
                break;
            case 3:
                if (flag) {
                    extra = (byte)(extra | 0x8);
                } else {
                    extra = (byte)(extra & 0x07);
                }
                break;
        }
        GameScreen.instance.level.selfSwitches[event.slot] = extra;
    }

    /**
     * value goes straight to Sprite.setTransform, so it must be one of Sprite's TRANS_ constants
     * or an IllegalArgumentException is thrown. The transform turns about the centre reference
     * pixel that createSprite defines.
     */
    public final void applyTransform() {
        int value = this.value;
        if (GameScreen.instance.foreground != null) {
            GameScreen.instance.foreground.setTransform(value);
        }
    }

    /**
     * Scrolls a tall image through a fixed width × height window at (originX + x, originY + y),
     * one pixel per frame, with TitleCanvas.pause(delay) between frames. It replaces
     * GameScreen.instance.layers with a new LayerManager that holds only this image and records
     * the window position in layerX and layerY. These fields stay set after the scroll ends, until
     * clearLayers runs.
     */
    public final void scrollImage() {
        String imageName = text;
        int direction = value;
        int width = this.width;
        int height = this.height;
        int x = TitleCanvas.originX + this.x;
        int y = TitleCanvas.originY + this.y;
        int delay = this.delay;
        Graphics g = GameScreen.instance.graphics;
        GameCanvas c = GameScreen.instance.canvas;
        GameScreen.instance.layers = new LayerManager();
        GameScreen.instance.layerY = y;
        GameScreen.instance.layerX = x;

        try {
            Image scrollImage = Image.createImage("/images/" + imageName);
            Layer scrollLayer = new Sprite(scrollImage);
            GameScreen.instance.layers.append(scrollLayer);
            // Scroll distance is image height minus window height; a 300-pixel image in a
            // 100-pixel window scrolls 200 steps. If the image is no taller than the window,
            // neither loop runs.
            int scrollHeight = scrollLayer.getHeight() - height;
            g.setColor(87, 31, 15);
            // Two nested outlines. MIDP drawRect covers width + 1 by height + 1 pixels, and the
            // inner outline is inset by 1 on each side.
            g.drawRect(x, y, width, height);
            g.setColor(226, 217, 186);
            g.drawRect(x + 1, y + 1, width - 2, height - 2);

            switch (direction) {
                case 0:
                    // Direction 0 fixes the window at the image's top and moves the layer up,
                    // bringing lower rows into view. It stops when the layer's y reaches
                    // -scrollHeight, with the bottom of the image showing.
                    GameScreen.instance.layers.setViewWindow(0, 0, width, height);
                    while (scrollLayer.getY() > -scrollHeight) {
                        GameScreen.instance.layers.paint(GameScreen.instance.graphics, x, y);
                        scrollLayer.move(0, -1);
                        // Each pass paints the frame, moves the layer for the next pass, and takes
                        // the pause before flushGraphics shows what was painted.
                        TitleCanvas.pause(delay);
                        c.flushGraphics();
                    }
                    break;
                case 1:
                    int trigger = scrollHeight;
                    // Direction 1 places the window scrollHeight down with the layer at 0, so the
                    // bottom rows show first; moving the layer down to y = scrollHeight brings the
                    // top into view. Any other direction draws only the outline.
                    GameScreen.instance.layers.setViewWindow(0, trigger, width, height);
                    while (scrollLayer.getY() < trigger) {
                        GameScreen.instance.layers.paint(GameScreen.instance.graphics, x, y);
                        scrollLayer.move(0, 1);
                        TitleCanvas.pause(delay);
                        c.flushGraphics();
                    }
                    break;
            }
        } catch (IOException e) {
            System.out.println("捲動的圖有問題");
        }
    }

    public final void vibrate2() {
        int duration = value;
        // Display.vibrate takes a duration in milliseconds and 0 stops vibration. It returns false
        // when the device cannot vibrate; that result is not checked here.
        Display.getDisplay(RPGMIDlet.instance).vibrate(duration);
    }

    /**
     * The loop counter advances by width each pass until it reaches height, giving ceil(height /
     * width) frames; height 300 and width 50 give 6. cameraX is restored after every frame, so
     * frames alternate between originalX - value and originalX + value, starting on the minus
     * side. The camera ends where it began.
     */
    public final void shakeScreen() {
        int amplitude = value;
        int delay = width;
        int iterations = height;
        int originalX = GameScreen.instance.cameraX;
        boolean left = true;
        for (int i = 0; i < iterations; i += delay) {
            if (left) {
                GameScreen.instance.cameraX -= amplitude;
                left = false;
            } else {
                GameScreen.instance.cameraX += amplitude;
                left = true;
            }
            TitleCanvas.fillScreen(GameScreen.instance.graphics, 0);
            GameScreen.instance.draw();
            GameScreen.instance.flushGraphics();
            TitleCanvas.pause(delay);
            GameScreen.instance.cameraX = originalX;
        }
    }

    public final void playMusic() {
        String name = text;
        // A null name is passed on as an empty string, and -1 goes to Level.playMusic unchanged.
        Level.playMusic("/sound/", (name != null) ? name : "", -1);
    }

    public final void setCanExit() {
        boolean flag = this.flag;
        GameScreen.instance.canExit = flag;
    }

    public final void fadeOutMusic() {
        Level.fadeOutMusic(flag, value);
    }

    /**
     * Pauses the current music and plays the sound named by text with value. It then calls
     * Level.playMusic with Level.bgmName, so the track named there starts only after playSound
     * returns.
     */
    public final void playNamedSound() {
        int duration = value;
        String name = text;
        name = (name != null) ? name : "";
        Level.pauseMusic();
        Level.playSound(name, duration);
        Level.playMusic("/sound/", Level.bgmName, -1);
    }

    public final void setInputEnabled() {
        boolean flag = this.flag;
        GameScreen.instance.inputEnabled = flag;
    }

    /**
     * var indexes partyIds. op 0 to 5 assigns, adds, subtracts, multiplies, divides or takes the
     * remainder. mode 0 uses valA itself, 1 copies partyIds[valA] and 2 draws a random number.
     * Unknown modes use 0, and unknown ops leave the stat unchanged.
     */
    public final void applyVariableOp() {
        int var = value;
        int op = width;
        int mode = height;
        int valA = x;
        int valB = y;
        int operand;
        switch (mode) {
            case 0:
                operand = valA;
                break;
            case 1:
                // Both this index and var in the op switch index partyIds, so they must be valid
                // or ArrayIndexOutOfBoundsException is thrown.
                operand = GameScreen.instance.config.partyIds[valA];
                break;
            case 2:
                // The random range runs from valA to valB inclusive; valA 3 and valB 7 give 3 + (n
                // % 5), so 3 to 7.
                operand = valA + Math.abs(Actor.random.nextInt()) % (valB - valA + 1);
                break;
            default:
                operand = 0;
                break;
        }
        switch (op) {
            case 0:
                GameScreen.instance.config.partyIds[var] = operand;
                break;
            case 1:
                GameScreen.instance.config.partyIds[var] += operand;
                break;
            case 2:
                GameScreen.instance.config.partyIds[var] -= operand;
                break;
            case 3:
                GameScreen.instance.config.partyIds[var] *= operand;
                break;
            case 4:
                GameScreen.instance.config.partyIds[var] /= operand;
                break;
            case 5:
                GameScreen.instance.config.partyIds[var] %= operand;
                break;
        }
        // Prints the stored value to standard output on every call, including when op matched no
        // case.
        System.out.println(GameScreen.instance.config.partyIds[var]);
    }

    /**
     * value picks the index and flag is the value stored there; the index must lie within
     * switchFlags.
     */
    public final void setSwitchValue() {
        int index = value;
        boolean value = flag;
        GameScreen.instance.config.switchFlags[index] = value;
    }

    /**
     * text names the new character image and value picks the target. After a non-null load, width
     * is used as both the frame and the frame group. Every load uses loadImage(name, 3, 4), with
     * the same grid arguments for the player and for events.
     */
    public final void setPicture() {
        String name = text;
        int charID = value;
        for (int i = 0; i < GameScreen.instance.level.events.size(); i++) {
            GameEvent event = (GameEvent) GameScreen.instance.level.events.elementAt(i);
            // The player branch only runs inside the loop, so with an empty events list nothing
            // changes, even for -1. charID -1 targets the player; any other value targets the
            // first event whose slot matches.
            if (charID == -1) {
                // For the player, a null name stores and loads an empty name and leaves the frame
                // settings as they were.
                if (name == null) {
                    GameScreen.instance.player.imageName = "";
                    GameScreen.instance.player.loadImage(GameScreen.instance.player.imageName, 3, 4);
                } else {
                    GameScreen.instance.player.imageName = name;
                    GameScreen.instance.player.loadImage(GameScreen.instance.player.imageName, 3, 4);
                    GameScreen.instance.player.setFrame(width);
                    GameScreen.instance.player.setFrameGroup(width);
                }
                GameScreen.instance.repaintFrame();
                // break stops right after the player update, so no events are checked in that
                // case.
                break;
            }
            if (event.slot != charID) continue;
            // For an event, a null name is stored and passed to loadImage as null, unlike the
            // player branch.
            if (name == null) {
                event.data.imageName = name;
                event.data.loadImage(event.data.imageName, 3, 4);
            } else {
                event.data.imageName = name;
                event.data.loadImage(event.data.imageName, 3, 4);
                event.data.setFrame(width);
                event.data.setFrameGroup(width);
            }
            GameScreen.instance.repaintFrame();
            break;
        }
    }

    public final void changeItems() {
        boolean more = flag;
        int group = value;
        int mode = width;
        int arg = height;
        int value;
        switch (mode) {
            case 0:
                value = arg;
                break;
            case 1:
                // When mode is 1, height must be a valid index into partyIds.
                value = GameScreen.instance.config.partyIds[arg];
                break;
            default:
                value = 0;
                break;
        }
        // flag picks reserve or release for group. mode 0 passes height itself, 1 passes
        // partyIds[height], and others pass 0.
        if (more) {
            RPGMIDlet.instance.dataLoader.reserve(group, value);
        } else {
            RPGMIDlet.instance.dataLoader.release(group, value);
        }
    }

    public final void changeGold() {
        boolean more = flag;
        int group = value;
        int mode = width;
        int value;
        // Unlike changeItems, this switches on value: 0 passes width itself, 1 passes
        // partyIds[width], and others pass 0. flag picks addGold or spendGold.
        switch (group) {
            case 0:
                value = mode;
                break;
            case 1:
                // When value is 1, width must be a valid index into partyIds.
                value = GameScreen.instance.config.partyIds[mode];
                break;
            default:
                value = 0;
                break;
        }
        if (more) {
            RPGMIDlet.instance.dataLoader.addGold(value);
        } else {
            RPGMIDlet.instance.dataLoader.spendGold(value);
        }
    }

    /**
     * Builds GameScreen.instance.foreground from "/images/" + text as a single-frame Sprite the
     * size of the image, placed at (originX + value, originY + width), then redraws and flushes.
     * The reference pixel is the image centre, so setTransform in applyTransform turns the picture
     * in place; for a 64 × 48 image that pixel is (32, 24).
     */
    public final void createSprite() {
        String imageName = text;
        int x = TitleCanvas.originX + value;
        int y = TitleCanvas.originY + width;
        Image sceneImage = null;
        try {
            sceneImage = Image.createImage("/images/" + imageName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        GameScreen.instance.foreground = new Sprite(sceneImage, sceneImage.getWidth(), sceneImage.getHeight());
        GameScreen.instance.foreground.setPosition(x, y);
        GameScreen.instance.foreground.defineReferencePixel(sceneImage.getWidth() / 2, sceneImage.getHeight() / 2);
        GameScreen.instance.draw();
        GameScreen.instance.flushGraphics();
    }

    public final void playIntro() {
        // value 0 runs the opening crawl and 1 the title sequence; any other value does nothing.
        switch (value) {
            case 0:
                playOpenIntro();
                break;
            case 1:
                playTitleIntro();
                break;
        }
    }

    /**
     * Fades a colour overlay off the current scene over y frames. width, height and x are red,
     * green and blue, and each must stay within 0 to 255 or it spills into the neighbouring byte.
     */
    public final void fadeColor() {
        int r = width, g = height, b = x;
        int steps = y;
        // Each copy gets alpha 255 / steps in the top byte; steps 5 gives 51 (0x33).
        int fadeColor = (255 / steps) << 24 | r << 16 | g << 8 | b;
        ViewBase.fillArray(GameScreen.instance.iconPixels, fadeColor);

        for (int i = 0; i < steps; i++) {
            GameScreen.instance.draw();
            // Frame i redraws the scene and paints steps - i copies (5, 4, 3, 2, 1 for steps 5),
            // so coverage drops each frame. The last frame still has one copy, and iconPixels is
            // left filled with this colour.
            for (int j = i; j < steps; j++) {
                ViewBase.drawBuffer(GameScreen.instance.graphics, GameScreen.instance.iconPixels);
            }
            GameScreen.instance.flushGraphics();
            TitleCanvas.pause(30);
        }
    }

    /**
     * Shows the credits and, when flag is false, goes on to the save pages. After the finished
     * message, if hasBackupSave(true) is true, the player is asked about overwriting. A yes
     * answer, or having no existing backup, calls copyToBackup(false, true) and shows
     * savedMessage; a no answer keeps the backup and shows oldRecordMessage. Every path through
     * the false branch ends with the result page and then tutorialNotice.
     */
    public final void showEnding() {
        ViewBase.showCredits(TextStrings.creditNames());
        if (!flag) {
            Image optionImage = TitleCanvas.loadImage("/images/system/title_saveupdata.png");
            showTextPage(optionImage, TextStrings.finishedMessage());
            SaveManager sm = new SaveManager(GameScreen.instance.canvas, GameScreen.instance.graphics);
            String[] infoMessages;
            if (sm.hasBackupSave(true)) {
                if (askChoice(optionImage, TextStrings.saveOverwriteMessages())) {
                    sm.copyToBackup(false, true);
                    infoMessages = TextStrings.savedMessage();
                } else {
                    infoMessages = TextStrings.oldRecordMessage();
                }
            } else {
                sm.copyToBackup(false, true);
                infoMessages = TextStrings.savedMessage();
            }
            showTextPage(optionImage, infoMessages);
            showTextPage(optionImage, TextStrings.tutorialNotice());
        }
    }

    /**
     * Fades toward a colour whose final alpha is value over y frames, then installs it as
     * GameScreen.instance.overlay. Each frame paints one more copy at alpha value / steps over the
     * last, without redrawing the scene, so the copies build up. For example, value 200 and steps
     * 4 give alpha 50 per copy across four frames. clearPixels removes the installed overlay.
     */
    public final void fadeBuffer() {
        int targetColor = value;
        int r = width, g = height, b = x;
        int steps = y;
        int[] target = new int[GameScreen.instance.iconPixels.length];
        int fadeColor = (targetColor / steps) << 24 | r << 16 | g << 8 | b;
        // Uses value unscaled, so the array that becomes the overlay is target with the full
        // alpha, not iconPixels.
        int origInit = targetColor << 24 | r << 16 | g << 8 | b;
        ViewBase.fillArray(GameScreen.instance.iconPixels, fadeColor);
        ViewBase.fillArray(target, origInit);

        for (int i = 0; i < steps; i++) {
            ViewBase.drawBuffer(GameScreen.instance.graphics, GameScreen.instance.iconPixels);
            GameScreen.instance.flushGraphics();
            TitleCanvas.pause(100);
        }
        GameScreen.instance.overlay = target;
    }

    /**
     * height picks the effect and is stored in renderMode before anything loads, so renderMode
     * changes even when an image fails to load or the mode matches no case. value is the particle
     * count and width the speed. Mode 0 clears the particle sprites and arrays but leaves
     * particleCount and baseSpeed as they were.
     */
    public final void initWeather() {
        int tileCount = value;
        int baseSpeed = width;
        int weatherType = height;
        GameScreen.instance.renderMode = weatherType;

        try {
            switch (weatherType) {
                case 0:
                    GameScreen.instance.snowSprite = null;
                    GameScreen.instance.dropSprite = null;
                    GameScreen.instance.frames = null;
                    GameScreen.instance.velocities = null;
                    GameScreen.instance.phases = null;
                    GameScreen.instance.xs = null;
                    GameScreen.instance.ys = null;
                    break;
                case 1:
                    Image images = Image.createImage("/images/snow.png");
                    GameScreen.instance.snowSprite = new Sprite(images, 16, 16);
                    GameScreen.instance.particleCount = tileCount;
                    // baseSpeed gets the same value as width.
                    GameScreen.instance.baseSpeed = width;
                    GameScreen.instance.frames = new int[tileCount];
                    GameScreen.instance.phases = new float[tileCount];
                    GameScreen.instance.velocities = new int[tileCount];
                    GameScreen.instance.xs = new int[tileCount];
                    GameScreen.instance.ys = new int[tileCount];
                    for (int o = 0; o < tileCount; o++) {
                        // For each snow particle: speed 1 to 3; phase -19 to 19, since % keeps the
                        // sign of nextInt; x within pixelWidth - 1 on either side of originX; y
                        // from 0 to pixelHeight - 1; frame 0 to 2.
                        GameScreen.instance.velocities[o] = Math.abs(Actor.random.nextInt() % 3) + 1;
                        GameScreen.instance.phases[o] = Actor.random.nextInt() % 20;
                        GameScreen.instance.xs[o] = Actor.random.nextInt() % GameScreen.instance.level.pixelWidth + TitleCanvas.originX;
                        GameScreen.instance.ys[o] = Math.abs(Actor.random.nextInt() % GameScreen.instance.level.pixelHeight);
                        GameScreen.instance.frames[o] = Math.abs(Actor.random.nextInt() % 3);
                    }
                    break;
                case 2:
                    Image img = Image.createImage("/images/rain.png");
                    GameScreen.instance.dropSprite = new Sprite(img, 16, 16);
                    GameScreen.instance.particleCount = tileCount;
                    GameScreen.instance.baseSpeed = width;
                    GameScreen.instance.frames = new int[tileCount];
                    GameScreen.instance.velocities = new int[tileCount];
                    GameScreen.instance.xs = new int[tileCount];
                    GameScreen.instance.ys = new int[tileCount];
                    for (int o = 0; o < tileCount; o++) {
                        // Rain applies no Math.abs to y, so drops start anywhere from
                        // -(pixelHeight - 1) to pixelHeight - 1. All drops share the fixed speed
                        // width, and phases is left as it was.
                        GameScreen.instance.xs[o] = Actor.random.nextInt() % GameScreen.instance.level.pixelWidth + TitleCanvas.originX;
                        GameScreen.instance.ys[o] = Actor.random.nextInt() % GameScreen.instance.level.pixelHeight;
                        GameScreen.instance.velocities[o] = baseSpeed;
                    }
                    break;
                case 3:
                    // Mode 3 first fills iconPixels with one fixed value, then sets up rain as
                    // mode 2 does.
                    for (int o = 0; o < GameScreen.instance.iconPixels.length; o++) {
                        GameScreen.instance.iconPixels[o] = 0x88FFFFFF;
                    }
                    Image img2 = Image.createImage("/images/rain.png");
                    GameScreen.instance.dropSprite = new Sprite(img2, 16, 16);
                    GameScreen.instance.particleCount = tileCount;
                    GameScreen.instance.baseSpeed = width;
                    GameScreen.instance.frames = new int[tileCount];
                    // phases becomes a single-element array holding width / 2 from integer
                    // division, so width 5 stores 2.0.
                    GameScreen.instance.phases = new float[] {baseSpeed / 2};
                    GameScreen.instance.velocities = new int[tileCount];
                    GameScreen.instance.xs = new int[tileCount];
                    GameScreen.instance.ys = new int[tileCount];
                    for (int o = 0; o < tileCount; o++) {
                        GameScreen.instance.xs[o] = Actor.random.nextInt() % GameScreen.instance.level.pixelWidth + TitleCanvas.originX;
                        GameScreen.instance.ys[o] = Actor.random.nextInt() % GameScreen.instance.level.pixelHeight;
                        GameScreen.instance.velocities[o] = baseSpeed;
                    }
                    break;
            }
        } catch (IOException e) {
            System.out.println("天氣的圖有問題");
        }
    }
}
