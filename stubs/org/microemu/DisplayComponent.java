// Stand-in for the embedded emulator's interface org.microemu.DisplayComponent.
package org.microemu;

public interface DisplayComponent {
}
