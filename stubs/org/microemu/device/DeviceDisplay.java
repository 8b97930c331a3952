// Stand-in for the embedded emulator's interface org.microemu.device.DeviceDisplay.
package org.microemu.device;

public interface DeviceDisplay {

    int getWidth();

    int getHeight();
}
