// Stand-in for the embedded emulator's interface org.microemu.NotifyDestroyedImp (told when the MIDlet calls notifyDestroyed).
package org.microemu;

public interface NotifyDestroyedImp {

    void notifyDestroyed();
}
