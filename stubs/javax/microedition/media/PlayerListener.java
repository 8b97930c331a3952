// Stand-in for the MIDP 2.0 runtime interface javax.microedition.media.PlayerListener.
package javax.microedition.media;

public interface PlayerListener {
}
