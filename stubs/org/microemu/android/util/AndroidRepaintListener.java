// Stand-in for the embedded emulator's interface org.microemu.android.util.AndroidRepaintListener (the game view).
package org.microemu.android.util;

public interface AndroidRepaintListener {

    void onPause();

    void onResume();
}
