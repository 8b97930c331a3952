// Stand-in for the embedded emulator's class org.pelbelix.android.device.AndroidFontManager.
package org.pelbelix.android.device;

import android.util.DisplayMetrics;

import org.pelbelix.device.FontManager;

// Fonts are measured by javax.microedition.lcdui.Font itself; nothing here reads the metrics.
public class AndroidFontManager implements FontManager {

    public AndroidFontManager(DisplayMetrics metrics) {
    }
}
