// Stand-in for the embedded emulator's interface org.pelbelix.device.FontManager.
package org.pelbelix.device;

public interface FontManager {
}
