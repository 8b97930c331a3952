package org.microemu.android;

import org.microemu.NotifyDestroyedImp;

/**
 * What the client activity asks of the emulator service: the MIDlet's lifecycle follows the
 * activity's, and the client learns when the MIDlet destroys itself.
 */
public interface MicroEmulatorServiceImp {

	void Initialization();

	void start();

	void pause();

	void resume();

	void destroy();

	void setNotifyDestroyedImp(NotifyDestroyedImp notifyDestroyedImp);
}
