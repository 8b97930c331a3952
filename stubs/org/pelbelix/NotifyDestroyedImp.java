// Stand-in for the embedded emulator's interface org.pelbelix.NotifyDestroyedImp (told when the MIDlet calls notifyDestroyed).
package org.pelbelix;

public interface NotifyDestroyedImp {

    void notifyDestroyed();
}
