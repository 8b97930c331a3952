// Stand-in for the embedded emulator's class org.microemu.MIDletAccess (lifecycle calls into a MIDlet).
package org.microemu;

import javax.microedition.midlet.MIDletStateChangeException;

public abstract class MIDletAccess {

    private volatile DisplayAccess displayAccess;

    public DisplayAccess getDisplayAccess() {
        return displayAccess;
    }

    public void setDisplayAccess(DisplayAccess displayAccess) {
        this.displayAccess = displayAccess;
    }

    public abstract void startApp() throws MIDletStateChangeException;

    public abstract void pauseApp();
}
