// Stand-in for the embedded emulator's class org.pelbelix.media.control.AndroidVolumeControl.
package org.pelbelix.media.control;

import javax.microedition.media.control.VolumeControl;

// One volume level (0..100) shared by all instances: players hand out a new control on every call.
public class AndroidVolumeControl implements VolumeControl {

    private static volatile int level = 100;

    public int setLevel(int level) {
        AndroidVolumeControl.level = Math.max(0, Math.min(100, level));
        return AndroidVolumeControl.level;
    }

    public int getLevel() {
        return level;
    }
}
