// Stand-in for the embedded emulator's interface org.microemu.device.EmulatorContext.
package org.microemu.device;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.DisplayComponent;

public interface EmulatorContext {

    DisplayComponent getDisplayComponent();

    InputMethod getDeviceInputMethod();

    DeviceDisplay getDeviceDisplay();

    FontManager getDeviceFontManager();

    InputStream getResourceAsStream(Class origClass, String name);

    boolean platformRequest(String url) throws ConnectionNotFoundException;
}
