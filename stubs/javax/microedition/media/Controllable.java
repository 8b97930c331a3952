// Stand-in for the MIDP 2.0 runtime interface javax.microedition.media.Controllable.
package javax.microedition.media;

public interface Controllable {

    Control[] getControls();

    Control getControl(String controlType);
}
