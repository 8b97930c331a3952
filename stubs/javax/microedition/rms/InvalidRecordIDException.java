// Stand-in for the MIDP 2.0 runtime class javax.microedition.rms.InvalidRecordIDException.
package javax.microedition.rms;

public class InvalidRecordIDException extends RecordStoreException {

    public InvalidRecordIDException(String message) {
        super(message);
    }
}
