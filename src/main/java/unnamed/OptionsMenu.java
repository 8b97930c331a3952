/*
 * Runs the options screen on a TitleCanvas: run loops every 100 ms, reading one key state,
 * changing the selection, sound or volume, and redrawing. Help, credits and version open blocking
 * list loops that scroll with up and down and return on an exit key. volume and soundEnabled are
 * static, so their values outlive one menu instance. Volume changes go to the VolumeControl of
 * Level.bgmPlayer when it has one. The caller constructs the menu and calls run, which returns
 * once running becomes false.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Options screen. Rows top to bottom are music, volume, labelHelp, labelCredits, labelVersion and
 * labelBack. Indices 2 to 4 therefore open the help, credit-name and version pages in that order.
 */
public final class OptionsMenu {
    
    /**
     * Kept in 0..100. When a VolumeControl is present, the value is replaced by the level that
     * control reports back.
     */
    private static int volume = 80;
    public static boolean soundEnabled = true;
    public Sprite cursor;
    public Sprite titleSprite;
    public Sprite arrow;
    public int cursorY;
    public VolumeControl volumeControl;
    /**
     * Six rows; moveDown wraps with the modulo, while moveUp wraps straight to 5.
     */
    public int itemCount = 6;
    public int selectedIndex = 0;
    /**
     * Arrow offsets relative to the TitleCanvas origin.
     */
    public int upArrowX = 163, upArrowY = 35;
    public int downArrowX = 163, downArrowY = 193;
    public boolean running = true;
    public TitleCanvas screen;
    public Graphics graphics;
    public Sprite titleCursor;
    public LayerManager layers = new LayerManager();
    /**
     * Step sizes that grow by one with each press in the same direction; a press the other way
     * resets them.
     */
    public int downStep = 0;
    public int upStep = 0;
    public int textColor = 0xCC0099;
    public String labelSound = TextStrings.musicLabel();
    public String labelVolume = TextStrings.volumeLabel();
    public String labelVersion = TextStrings.versionLabel();
    public String labelCredits = TextStrings.authorLabel();
    public String labelHelp = TextStrings.helpLabel();
    public String labelBack = TextStrings.backMenuLabel();

    public OptionsMenu(Sprite titleCursor, TitleCanvas screen, Graphics graphics) {
        this.screen = screen;
        this.graphics = graphics;
        this.titleCursor = titleCursor;
        init();
    }

    public static int getVolume() { return volume; }

    /**
     * With a player, the value is set on its VolumeControl and read back, which MIDP keeps in
     * 0..100. Without one it is clamped here, so 120 becomes 100.
     */
    public static void setVolume(Player player, int number) {
        volume = number;
        if (player != null) {
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            control.setLevel(volume);
            volume = control.getLevel();
        } else {
            if (number > 100) volume = 100;
            if (number < 0) volume = 0;
        }
    }

    public static void setSoundEnabled(boolean flag) {
        soundEnabled = flag;
        if (soundEnabled) {
            Level.playMusic("/sound/", Level.bgmName, -1);
        } else {
            Level.pauseMusic();
        }
    }

    /**
     * Busy-waits until every key is released, so the key that opened the page is not read as exit.
     * maxVisible is 165 / lineHeight, capped at the item count: with lineHeight 15 that is 11
     * rows, and with 20 items topIndex runs from 0 to 9.
     */
    private void showList(String[] items) {
        while (screen.getKeyStates() != 0);
        boolean loop = true;
        int topIndex = 0;
        int lineHeight = TitleCanvas.lineHeight;
        int maxVisible = 165 / lineHeight;
        int nameCount = items.length;
        if (maxVisible > nameCount) maxVisible = nameCount;
        titleSprite.setPosition(TitleCanvas.originX, TitleCanvas.originY);

        while (loop) {
            int keys = screen.getKeyStates();
            titleSprite.paint(graphics);
            // Keys are compared with ==, so a combination of keys matches no case. 256 is
            // FIRE_PRESSED and 2048 is GAME_C_PRESSED in GameCanvas.
            switch (keys) {
                case 64: // down
                    topIndex++;
                    // Undoing the step keeps the last page full instead of scrolling past the end.
                    if (topIndex + maxVisible > nameCount) topIndex--;
                    break;
                case 2: // up
                    topIndex--;
                    if (topIndex < 0) topIndex = 0;
                    break;
                case -7:
                case 256:
                case 2048:
                    loop = false;
                    break;
            }
            graphics.setColor(textColor);
            int row = 0;
            int idx = topIndex;
            while (row < maxVisible) {
                // Anchor 0x11 is HCENTER | TOP, centred at 88, half of the 176-pixel view width.
                graphics.drawString(items[idx], TitleCanvas.originX + 88, TitleCanvas.originY + 35 + lineHeight * row, 0x11);
                row++;
                idx++;
            }
            // Each arrow is drawn only when there are more lines in its direction: frame 1 points
            // down and frame 0 points up.
            if (topIndex + maxVisible < nameCount) {
                arrow.setPosition(TitleCanvas.originX + downArrowX, TitleCanvas.originY + downArrowY);
                arrow.setFrame(1);
                arrow.paint(graphics);
            }
            if (topIndex > 0) {
                arrow.setPosition(TitleCanvas.originX + upArrowX, TitleCanvas.originY + upArrowY);
                arrow.setFrame(0);
                arrow.paint(graphics);
            }
            TitleCanvas.clearLetterbox(graphics);
            screen.flushGraphics();
            // The 200 ms sleep limits scrolling to one line per frame.
            try { Thread.sleep(200); } catch (Exception e) {}
        }
    }

    /**
     * Same loop as showList, but each line takes its colour from colors at the same index, so
     * colors needs at least as many entries as items. It skips clearLetterbox and waits 100 ms per
     * frame.
     */
    private void showColoredList(String[] items, int[] colors) {
        while (screen.getKeyStates() != 0);
        boolean loop = true;
        int topIndex = 0;
        int lineHeight = TitleCanvas.lineHeight;
        int maxVisible = 165 / lineHeight;
        int nameCount = items.length;
        if (maxVisible > nameCount) maxVisible = nameCount;
        titleSprite.setPosition(TitleCanvas.originX, TitleCanvas.originY);

        while (loop) {
            int keys = screen.getKeyStates();
            titleSprite.paint(graphics);
            switch (keys) {
                case 64: // down
                    topIndex++;
                    if (topIndex + maxVisible > nameCount) topIndex--;
                    break;
                case 2: // up
                    topIndex--;
                    if (topIndex < 0) topIndex = 0;
                    break;
                case -7:
                case 256:
                case 2048:
                    loop = false;
                    break;
            }
            int row = 0;
            int idx = topIndex;
            while (row < maxVisible) {
                graphics.setColor(colors[idx]);
                graphics.drawString(items[idx], TitleCanvas.originX + 88, TitleCanvas.originY + 35 + lineHeight * row, 0x11);
                row++;
                idx++;
            }
            if (topIndex + maxVisible < nameCount) {
                arrow.setPosition(TitleCanvas.originX + downArrowX, TitleCanvas.originY + downArrowY);
                arrow.setFrame(1);
                arrow.paint(graphics);
            }
            if (topIndex > 0) {
                arrow.setPosition(TitleCanvas.originX + upArrowX, TitleCanvas.originY + upArrowY);
                arrow.setFrame(0);
                arrow.paint(graphics);
            }
            screen.flushGraphics();
            TitleCanvas.pause(100);
        }
    }

    private void init() {
        if (Level.bgmPlayer != null)
            volumeControl = (VolumeControl)Level.bgmPlayer.getControl("VolumeControl");
        // Waits for key release first, so the key that opened options is not handled as a menu
        // action.
        TitleCanvas.waitKeysReleased(screen);
        loadImages();
    }

    /**
     * An IOException is only printed and leaves any sprite after the failing image unset.
     */
    private void loadImages() {
        try {
            Image titleImg = Image.createImage("/images/system/title_saveupdata.png");
            titleSprite = new Sprite(titleImg);

            Image cursorImg = Image.createImage("/images/system/title_systemcursor.png");
            cursor = new Sprite(cursorImg);

            Image arrowImg = Image.createImage("/images/system/arrow.png");
            // Arrow frames are 11 by 7 pixels.
            arrow = new Sprite(arrowImg, 11, 7);

            // In a LayerManager the first appended layer is on top, so titleCursor paints over
            // cursor, which paints over titleSprite.
            layers.setViewWindow(0, 0, 176, 200);
            layers.append(titleCursor);
            layers.append(cursor);
            layers.append(titleSprite);
            cursor.setPosition(0, cursorY);
            titleCursor.setPosition(20, cursorY + 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each frame fills the whole canvas black, paints the layers at the canvas origin, draws the
     * labels, clears the letterbox and then flushes.
     */
    private void render() {
        titleSprite.setPosition(0, 0);
        updateCursorY();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, TitleCanvas.canvasWidth, TitleCanvas.canvasHeight);
        cursor.setPosition(0, cursorY);
        titleCursor.setPosition(20, cursorY + 2);
        layers.paint(graphics, TitleCanvas.originX, TitleCanvas.originY);
        drawMenu();
        TitleCanvas.clearLetterbox(graphics);
        screen.flushGraphics();
    }

    private void drawMenu() {
        graphics.setColor(textColor);
        graphics.drawString(labelSound, TitleCanvas.originX + 41, TitleCanvas.originY + 69, 0);
        graphics.drawString(soundEnabled ? "ON" : "OFF", TitleCanvas.originX + 115, TitleCanvas.originY + 69, 0);
        graphics.drawString(labelVolume, TitleCanvas.originX + 41, TitleCanvas.originY + 87, 0);
        graphics.setColor(0x483A0E);
        // The bar is 50 pixels wide and filled by volume * 50 / 100, so a volume of 80 fills 40
        // pixels.
        graphics.drawRect(TitleCanvas.originX + 115, TitleCanvas.originY + 92, 50, 7);
        graphics.setColor(0x560F0F);
        graphics.fillRect(TitleCanvas.originX + 115, TitleCanvas.originY + 92, 50, 7);
        graphics.setColor(0xE8CA6E);
        graphics.fillRect(TitleCanvas.originX + 115, TitleCanvas.originY + 92, volume * 50 / 100, 7);
        graphics.setColor(textColor);
        graphics.drawString(labelHelp, TitleCanvas.originX + 41, TitleCanvas.originY + 105, 0);
        graphics.drawString(labelCredits, TitleCanvas.originX + 41, TitleCanvas.originY + 123, 0);
        graphics.drawString(labelVersion, TitleCanvas.originX + 41, TitleCanvas.originY + 141, 0);
        graphics.drawString(labelBack, TitleCanvas.originX + 41, TitleCanvas.originY + 159, 0);
    }

    /**
     * Rows are 18 pixels apart starting at 69, the same y values drawMenu uses for its labels.
     */
    private void updateCursorY() {
        switch (selectedIndex) {
            case 0: cursorY = 69; break;
            case 1: cursorY = 87; break;
            case 2: cursorY = 105; break;
            case 3: cursorY = 123; break;
            case 4: cursorY = 141; break;
            case 5: cursorY = 159; break;
        }
    }

    /**
     * 4 and 32 are LEFT_PRESSED and RIGHT_PRESSED in GameCanvas. After an activation the loop
     * waits for every key to be released, so a held key does not trigger the same row again.
     */
    private void handleInput() {
        int keys = screen.getKeyStates();
        if (keys == 2) {
            moveUp();
        } else if (keys == 64) {
            moveDown();
        } else if (keys == 4) {
            decreaseVolume();
        } else if (keys == 32) {
            increaseVolume();
        } else if (keys == 256 || keys == -6) {
            activateSelected();
            while (screen.getKeyStates() != 0);
        } else if (keys == 2048 || keys == -7) {
            stop();
        }
    }

    private void moveUp() {
        selectedIndex--;
        if (selectedIndex < 0) selectedIndex = 5;
    }

    private void moveDown() {
        selectedIndex = (selectedIndex + 1) % itemCount;
    }

    /**
     * Only on the volume row. From 80, repeated presses subtract 1, 2, then 3, giving 79, 77 and
     * 74.
     */
    private void decreaseVolume() {
        if (selectedIndex == 1) {
            upStep = 0;
            downStep++;
            volume -= downStep;
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
                volume = volumeControl.getLevel();
            }
            // The clamp also covers the case with no VolumeControl.
            if (volume < 0) volume = 0;
        }
    }

    private void increaseVolume() {
        if (selectedIndex == 1) {
            downStep = 0;
            upStep++;
            volume += upStep;
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
                volume = volumeControl.getLevel();
            }
            if (volume > 100) volume = 100;
        }
    }

    /**
     * Row 1 does nothing on activation; only left and right change the volume.
     */
    private void activateSelected() {
        switch (selectedIndex) {
            case 0:
                // setSoundEnabled re-assigns the same flag, then starts or pauses the music to
                // match it.
                soundEnabled = !soundEnabled;
                setSoundEnabled(soundEnabled);
                break;
            case 2:
                showHelpPage();
                break;
            case 3:
                showCreditsPage();
                break;
            case 4:
                showVersionPage();
                break;
            case 5:
                stop();
                break;
        }
    }

    private void showHelpPage() {
        String[] keys = TextStrings.keyHelp();
        int[] colors = TextStrings.colorTable();
        showColoredList(keys, colors);
    }

    private void showCreditsPage() {
        String[] names = TextStrings.creditNames();
        showList(names);
    }

    private void showVersionPage() {
        String[] info = TextStrings.versionInfo();
        showList(info);
    }

    private void stop() { running = false; }

    /**
     * Blocks the caller until stop clears running.
     */
    public final void run() {
        while (running) {
            handleInput();
            render();
            TitleCanvas.pause(100);
        }
    }
}
