// Stand-in for the MIDP 2.0 runtime class javax.microedition.rms.RecordStore.
package javax.microedition.rms;

import java.io.IOException;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.microemu.android.util.AndroidRecordStoreManager;
import org.microemu.app.Common;

// Record ids run 1, 2, ... in the order of addRecord; the records are kept by AndroidRecordStoreManager.
public class RecordStore {

    // The open stores, by their records; every lock of this class is taken on it.
    private static final Map<List<byte[]>, RecordStore> openStores = new IdentityHashMap<List<byte[]>, RecordStore>();

    private final String name;

    private final List<byte[]> records;

    private int openCount;

    private RecordStore(String name, List<byte[]> records) {
        this.name = name;
        this.records = records;
    }

    // A store that is already open gives the same object; it closes when closed as often as opened.
    public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
            throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
        synchronized (openStores) {
            List<byte[]> records;
            try {
                records = manager().openRecordStore(recordStoreName, createIfNecessary);
            } catch (IOException e) {
                throw new RecordStoreException(e.toString());
            }
            if (records == null) {
                throw new RecordStoreNotFoundException(recordStoreName);
            }
            RecordStore store = openStores.get(records);
            if (store == null) {
                store = new RecordStore(recordStoreName, records);
                openStores.put(records, store);
            }
            store.openCount++;
            return store;
        }
    }

    // The auth mode only concerns other suites, and the device holds no other suite.
    public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary, int authmode, boolean writable)
            throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
        return openRecordStore(recordStoreName, createIfNecessary);
    }

    // Only this suite's own vendor and name find a store: no other suite is installed.
    public static RecordStore openRecordStore(String recordStoreName, String vendorName, String suiteName)
            throws RecordStoreException, RecordStoreNotFoundException {
        Common common = Common.getInstance();
        if (vendorName.equals(common.jad.getProperty("MIDlet-Vendor")) && suiteName.equals(common.getSuiteName())) {
            return openRecordStore(recordStoreName, false);
        }
        throw new RecordStoreNotFoundException(recordStoreName);
    }

    // Null when the suite has no stores.
    public static String[] listRecordStores() {
        return manager().listRecordStores();
    }

    public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
        synchronized (openStores) {
            checkOpen();
            if (--openCount == 0) {
                openStores.remove(records);
            }
        }
    }

    public int getNumRecords() throws RecordStoreNotOpenException {
        synchronized (openStores) {
            checkOpen();
            return records.size();
        }
    }

    public int addRecord(byte[] data, int offset, int numBytes)
            throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
        synchronized (openStores) {
            checkOpen();
            records.add(Arrays.copyOfRange(data, offset, offset + numBytes));
            save();
            return records.size();
        }
    }

    public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
            throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
        synchronized (openStores) {
            checkRecord(recordId);
            records.set(recordId - 1, Arrays.copyOfRange(newData, offset, offset + numBytes));
            save();
        }
    }

    // A copy; null for a record without data (MIDP).
    public byte[] getRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        synchronized (openStores) {
            checkRecord(recordId);
            byte[] record = records.get(recordId - 1);
            return record.length == 0 ? null : record.clone();
        }
    }

    private static AndroidRecordStoreManager manager() {
        return Common.getInstance().getRecordStoreManager();
    }

    private void checkOpen() throws RecordStoreNotOpenException {
        if (openCount == 0) {
            throw new RecordStoreNotOpenException(name);
        }
    }

    private void checkRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException {
        checkOpen();
        if (recordId < 1 || recordId > records.size()) {
            throw new InvalidRecordIDException(name + " " + recordId);
        }
    }

    private void save() throws RecordStoreException {
        try {
            manager().saveRecords(name, records);
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
    }
}
