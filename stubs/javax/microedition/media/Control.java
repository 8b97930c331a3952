// Stand-in for the MIDP 2.0 runtime interface javax.microedition.media.Control.
package javax.microedition.media;

public interface Control {
}
