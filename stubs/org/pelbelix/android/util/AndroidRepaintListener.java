// Stand-in for the embedded emulator's interface org.pelbelix.android.util.AndroidRepaintListener (the game view).
package org.pelbelix.android.util;

public interface AndroidRepaintListener {

    void onPause();

    void onResume();
}
