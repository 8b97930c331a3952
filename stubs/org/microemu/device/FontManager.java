// Stand-in for the embedded emulator's interface org.microemu.device.FontManager.
package org.microemu.device;

public interface FontManager {
}
