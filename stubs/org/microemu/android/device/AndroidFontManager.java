// Stand-in for the embedded emulator's class org.microemu.android.device.AndroidFontManager.
package org.microemu.android.device;

import android.util.DisplayMetrics;

import org.microemu.device.FontManager;

// Fonts are measured by javax.microedition.lcdui.Font itself; nothing here reads the metrics.
public class AndroidFontManager implements FontManager {

    public AndroidFontManager(DisplayMetrics metrics) {
    }
}
