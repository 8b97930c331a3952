// Stand-in for the embedded emulator's class org.microemu.MIDletBridge.
package org.microemu;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.app.Common;

public class MIDletBridge {

    private static final Map<MIDlet, MIDletAccess> accesses = Collections.synchronizedMap(new HashMap<MIDlet, MIDletAccess>());

    // Called by the MIDlet constructor.
    public static void registerMIDletAccess(MIDlet midlet, MIDletAccess access) {
        accesses.put(midlet, access);
    }

    public static MIDletAccess getMIDletAccess(MIDlet midlet) {
        return accesses.get(midlet);
    }

    // Null when the resource is missing.
    public static InputStream getResourceAsStream(Class origClass, String name) {
        return Common.getInstance().getEmulatorContext().getResourceAsStream(origClass, name);
    }
}
