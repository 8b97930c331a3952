// Stand-in for the embedded emulator's interface org.microemu.DisplayAccess.
package org.microemu;

public interface DisplayAccess {

    void hideNotify();

    void showNotify();
}
