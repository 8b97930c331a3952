// Stand-in for the MIDP 2.0 runtime class javax.microedition.midlet.MIDlet.
package javax.microedition.midlet;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Unlike the MIDP class, this stub has no notifyPaused, resumeRequest or checkPermission.
 */
public abstract class MIDlet {

    protected MIDlet() {
        MIDletBridge.registerMIDletAccess(this, new MIDletAccess() {
            public void startApp() throws MIDletStateChangeException {
                MIDlet.this.startApp();
            }

            public void pauseApp() {
                MIDlet.this.pauseApp();
            }
        });
    }

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    // The attributes of the JAD loaded into Common.
    public final String getAppProperty(String key) {
        // The MIDP method also reads manifest attributes; this stub reads only these.
        return Common.getInstance().jad.getProperty(key);
    }

    public final void notifyDestroyed() {
        Common.getInstance().notifyDestroyed();
    }

    public final boolean platformRequest(String url) throws ConnectionNotFoundException {
        return Common.getInstance().getEmulatorContext().platformRequest(url);
    }
}
