// Stand-in for the embedded emulator's interface org.pelbelix.device.EmulatorContext.
package org.pelbelix.device;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.pelbelix.DisplayComponent;

public interface EmulatorContext {

    DisplayComponent getDisplayComponent();

    InputMethod getDeviceInputMethod();

    DeviceDisplay getDeviceDisplay();

    FontManager getDeviceFontManager();

    InputStream getResourceAsStream(Class origClass, String name);

    boolean platformRequest(String url) throws ConnectionNotFoundException;
}
