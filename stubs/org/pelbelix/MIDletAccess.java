// Stand-in for the embedded emulator's class org.pelbelix.MIDletAccess (lifecycle calls into a MIDlet).
package org.pelbelix;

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
