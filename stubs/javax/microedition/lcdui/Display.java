// Stand-in for the MIDP 2.0 runtime class javax.microedition.lcdui.Display.
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

// Also the MIDlet's DisplayAccess (hideNotify/showNotify are runtime glue, not MIDP).
public class Display implements DisplayAccess {

    private volatile Displayable current;

    private Display() {
    }

    // One Display per MIDlet, kept as the DisplayAccess of its MIDletAccess.
    public static Display getDisplay(MIDlet midlet) {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        synchronized (access) {
            if (access.getDisplayAccess() == null) {
                access.setDisplayAccess(new Display());
            }
            return (Display) access.getDisplayAccess();
        }
    }

    public Displayable getCurrent() {
        return current;
    }

    // May be called from any thread: the device hands the game view to the service on the UI thread.
    public void setCurrent(Displayable next) {
        current = next;
        Common.getInstance().getDevice().showGameView();
    }

    public boolean vibrate(int duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("negative duration " + duration);
        }
        return Common.getInstance().getDevice().vibrate(duration);
    }

    // Nothing to stop: the screen only changes when the game flushes its graphics.
    public void hideNotify() {
    }

    // Shown again (after a pause): the game view goes back to the service.
    public void showNotify() {
        if (current != null) {
            Common.getInstance().getDevice().showGameView();
        }
    }
}
