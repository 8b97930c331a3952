// Stand-in for the embedded emulator's class org.microemu.device.InputMethod.
package org.microemu.device;

public abstract class InputMethod {
}
