// Stand-in for the MIDP 2.0 runtime class javax.microedition.rms.RecordStoreNotOpenException.
package javax.microedition.rms;

public class RecordStoreNotOpenException extends RecordStoreException {

    public RecordStoreNotOpenException(String message) {
        super(message);
    }
}
