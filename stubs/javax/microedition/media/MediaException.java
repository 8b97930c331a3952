// Stand-in for the MIDP 2.0 runtime class javax.microedition.media.MediaException.
package javax.microedition.media;

public class MediaException extends Exception {

    public MediaException(String message) {
        super(message);
    }
}
