// Stand-in for the embedded emulator's class org.pelbelix.app.util.MIDletSystemProperties.
package org.pelbelix.app.util;

public class MIDletSystemProperties {

    // The stand-in checks no permissions, so every permission is already granted.
    public static void setPermission(String permission, int value) {
    }
}
