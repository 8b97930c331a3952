// Stand-in for the MIDP 2.0 runtime interface javax.microedition.media.control.VolumeControl.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {

    int setLevel(int level);

    int getLevel();
}
