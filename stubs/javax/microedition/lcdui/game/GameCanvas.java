// Stand-in for the MIDP 2.0 runtime class javax.microedition.lcdui.game.GameCanvas.
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;

public abstract class GameCanvas extends Canvas {

    public static final int UP_PRESSED = 1 << 1;
    public static final int DOWN_PRESSED = 1 << 6;
    public static final int LEFT_PRESSED = 1 << 2;
    public static final int RIGHT_PRESSED = 1 << 5;
    public static final int FIRE_PRESSED = 1 << 8;
    public static final int GAME_B_PRESSED = 1 << 10;
    public static final int GAME_C_PRESSED = 1 << 11;
    public static final int GAME_D_PRESSED = 1 << 12;

    private final boolean suppressKeyEvents;

    // The off-screen buffer: full screen, keeps its content across flushes.
    private final Image buffer;

    // Key states are written on the UI thread and read by the game's threads.
    private final Object keyLock = new Object();
    private int heldKeys;
    private int latchedKeys;

    protected GameCanvas(boolean suppressKeyEvents) {
        this.suppressKeyEvents = suppressKeyEvents;
        buffer = Image.createImage(getWidth(), getHeight());
    }

    protected Graphics getGraphics() {
        return buffer.getGraphics();
    }

    // A bit is set while its key is down or if the key was pressed since the previous call.
    public int getKeyStates() {
        synchronized (keyLock) {
            int states = heldKeys | latchedKeys;
            latchedKeys = 0;
            return states;
        }
    }

    public void flushGraphics() {
        flushGraphics(0, 0, getWidth(), getHeight());
    }

    // Copies the region, clipped to the canvas, to the device screen and returns when done.
    public void flushGraphics(int x, int y, int width, int height) {
        int left = Math.max(x, 0);
        int top = Math.max(y, 0);
        int right = Math.min(x + width, getWidth());
        int bottom = Math.min(y + height, getHeight());
        if (left < right && top < bottom) {
            Common.getInstance().getDevice().flushGraphics(buffer.getBitmap(), left, top, right - left, bottom - top);
        }
    }

    // With suppressKeyEvents, game keys only change the key states; other keys (the soft keys) still reach keyPressed.
    @Override
    public void dispatchKeyPressed(int keyCode, boolean repeated) {
        int bit = keyBit(keyCode);
        if (bit == 0 || !suppressKeyEvents) {
            super.dispatchKeyPressed(keyCode, repeated);
        }
        // Taking the lock after keyPressed also publishes what keyPressed wrote to the game thread.
        synchronized (keyLock) {
            heldKeys |= bit;
            latchedKeys |= bit;
        }
    }

    @Override
    public void dispatchKeyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (keyLock) {
            heldKeys &= ~bit;
        }
    }

    // The device's game keys: the direction pad (-1..-5) and the number keys 2, 4, 5, 6, 8 and 3, 7, 9.
    private static int keyBit(int keyCode) {
        switch (keyCode) {
        case -1: case '2': return UP_PRESSED;
        case -2: case '8': return DOWN_PRESSED;
        case -3: case '4': return LEFT_PRESSED;
        case -4: case '6': return RIGHT_PRESSED;
        case -5: case '5': return FIRE_PRESSED;
        case '3': return GAME_B_PRESSED;
        case '7': return GAME_C_PRESSED;
        case '9': return GAME_D_PRESSED;
        default: return 0;
        }
    }
}
