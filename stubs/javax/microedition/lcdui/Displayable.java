// Stand-in for the MIDP 2.0 runtime class javax.microedition.lcdui.Displayable.
package javax.microedition.lcdui;

import org.microemu.app.Common;

public abstract class Displayable {

    // The device screen (240x320), known at once, without any layout pass.
    public int getWidth() {
        return Common.getInstance().getEmulatorContext().getDeviceDisplay().getWidth();
    }

    public int getHeight() {
        return Common.getInstance().getEmulatorContext().getDeviceDisplay().getHeight();
    }
}
