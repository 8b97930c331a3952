// Stand-in for the embedded emulator's interface org.pelbelix.DisplayAccess.
package org.pelbelix;

public interface DisplayAccess {

    void hideNotify();

    void showNotify();
}
