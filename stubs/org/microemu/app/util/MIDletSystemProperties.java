// Stand-in for the embedded emulator's class org.microemu.app.util.MIDletSystemProperties.
package org.microemu.app.util;

public class MIDletSystemProperties {

    // The stand-in checks no permissions, so every permission is already granted.
    public static void setPermission(String permission, int value) {
    }
}
