// Stand-in for the embedded emulator's class org.pelbelix.device.InputMethod.
package org.pelbelix.device;

public abstract class InputMethod {
}
