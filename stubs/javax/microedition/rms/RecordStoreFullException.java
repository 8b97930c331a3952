// Stand-in for the MIDP 2.0 runtime class javax.microedition.rms.RecordStoreFullException.
package javax.microedition.rms;

public class RecordStoreFullException extends RecordStoreException {

    public RecordStoreFullException() {
        super(null);
    }
}
