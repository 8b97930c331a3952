// Stand-in for the embedded emulator's class org.microemu.android.device.AndroidInputMethod (the phone keypad).
package org.microemu.android.device;

import android.view.KeyEvent;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Common;
import org.microemu.device.InputMethod;

// Called by the activity on the UI thread; acts on the current Canvas at once. True = handled.
public class AndroidInputMethod extends InputMethod {

    public boolean buttonPressed(KeyEvent event) {
        int keyCode = midpKeyCode(event.getKeyCode());
        Canvas canvas = currentCanvas();
        if (keyCode == 0 || canvas == null) {
            return false;
        }
        canvas.dispatchKeyPressed(keyCode, event.getRepeatCount() > 0);
        return true;
    }

    public boolean buttonReleased(KeyEvent event) {
        int keyCode = midpKeyCode(event.getKeyCode());
        Canvas canvas = currentCanvas();
        if (keyCode == 0 || canvas == null) {
            return false;
        }
        canvas.dispatchKeyReleased(keyCode);
        return true;
    }

    private static Canvas currentCanvas() {
        return (Canvas) Display.getDisplay(Common.getInstance().getMIDlet()).getCurrent();
    }

    // The phone's key codes: direction pad -1..-5, soft keys -6 (left) and -7 (right), number keys '0'..'9'; 0 = no key.
    private static int midpKeyCode(int androidKeyCode) {
        switch (androidKeyCode) {
        case KeyEvent.KEYCODE_DPAD_UP: return -1;
        case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
        case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
        case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
        case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: return -5;
        case KeyEvent.KEYCODE_SOFT_LEFT: case KeyEvent.KEYCODE_MENU: return -6;
        case KeyEvent.KEYCODE_SOFT_RIGHT: case KeyEvent.KEYCODE_BACK: return -7;
        default:
            if (androidKeyCode >= KeyEvent.KEYCODE_0 && androidKeyCode <= KeyEvent.KEYCODE_9) {
                return '0' + androidKeyCode - KeyEvent.KEYCODE_0;
            }
            return 0;
        }
    }
}
