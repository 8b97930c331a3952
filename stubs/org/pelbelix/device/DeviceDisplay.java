// Stand-in for the embedded emulator's interface org.pelbelix.device.DeviceDisplay.
package org.pelbelix.device;

public interface DeviceDisplay {

    int getWidth();

    int getHeight();
}
