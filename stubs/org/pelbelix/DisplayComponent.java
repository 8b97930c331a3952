// Stand-in for the embedded emulator's interface org.pelbelix.DisplayComponent.
package org.pelbelix;

public interface DisplayComponent {
}
