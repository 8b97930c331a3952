// Stand-in for the embedded emulator's class org.microemu.app.Common (holds the device and the MIDlet of the running app).
package org.microemu.app;

import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.NotifyDestroyedImp;
import org.microemu.android.device.AndroidDevice;
import org.microemu.android.util.AndroidRecordStoreManager;
import org.microemu.device.EmulatorContext;
import org.microemu.log.Logger;
import org.microemu.util.JadProperties;

public class Common {

    private static Common instance;

    public JadProperties jad = new JadProperties();

    private final EmulatorContext emulatorContext;

    private AndroidRecordStoreManager recordStoreManager;

    private AndroidDevice device;

    private String midletClassName;

    private String suiteName;

    private MIDlet midlet;

    private volatile NotifyDestroyedImp notifyDestroyedImp;

    // The newest Common is the one the runtime classes use.
    public Common(EmulatorContext emulatorContext) {
        this.emulatorContext = emulatorContext;
        instance = this;
    }

    public static Common getInstance() {
        return instance;
    }

    public EmulatorContext getEmulatorContext() {
        return emulatorContext;
    }

    public void setRecordStoreManager(AndroidRecordStoreManager recordStoreManager) {
        this.recordStoreManager = recordStoreManager;
    }

    public AndroidRecordStoreManager getRecordStoreManager() {
        return recordStoreManager;
    }

    public void setDevice(AndroidDevice device) {
        this.device = device;
    }

    public AndroidDevice getDevice() {
        return device;
    }

    // The last parameter names the MIDlet class; the options before it change nothing in the stand-in.
    public void initParams(List<String> params, Object deviceEntry, Class deviceClass) {
        midletClassName = params.get(params.size() - 1);
    }

    // JSR-75 file connections: the game opens none.
    public void registerImplementation(String implClassName, Map<String, String> properties, boolean notFoundError) {
    }

    public void setSuiteName(String suiteName) {
        this.suiteName = suiteName;
    }

    public String getSuiteName() {
        return suiteName;
    }

    // Creates the MIDlet (its constructor registers its MIDletAccess); the service starts it.
    public MIDlet initMIDlet(boolean startMidlet) {
        try {
            midlet = (MIDlet) Class.forName(midletClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Logger.error(e);
        }
        return midlet;
    }

    public MIDlet getMIDlet() {
        return midlet;
    }

    public void setNotifyDestroyedImp(NotifyDestroyedImp notifyDestroyedImp) {
        this.notifyDestroyedImp = notifyDestroyedImp;
    }

    // MIDlet.notifyDestroyed: the client that set an imp closes the app.
    public void notifyDestroyed() {
        if (notifyDestroyedImp != null) {
            notifyDestroyedImp.notifyDestroyed();
        }
    }
}
