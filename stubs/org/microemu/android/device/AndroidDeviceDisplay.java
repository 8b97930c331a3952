// Stand-in for the embedded emulator's class org.microemu.android.device.AndroidDeviceDisplay (the phone screen).
package org.microemu.android.device;

import android.content.Context;
import android.graphics.Bitmap;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.EmulatorContext;

public class AndroidDeviceDisplay implements DeviceDisplay {

    private final int width;

    private final int height;

    // What the phone screen shows; readers and writers lock on it.
    private final Bitmap screen;

    public AndroidDeviceDisplay(Context context, EmulatorContext emulatorContext, int width, int height) {
        this.width = width;
        this.height = height;
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Bitmap getScreen() {
        return screen;
    }
}
