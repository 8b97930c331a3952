// Stand-in for the embedded emulator's class org.microemu.android.util.AndroidRecordStoreManager (RMS stores in the app's files).
package org.microemu.android.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// One file per store in <files dir>/rms, rewritten on every change, so saves outlive the process.
public class AndroidRecordStoreManager {

    private static final String SUFFIX = ".rms";

    private final File dir;

    // Stores read so far; every handle of a store shares its list.
    private final Map<String, List<byte[]>> stores = new HashMap<String, List<byte[]>>();

    public AndroidRecordStoreManager(Context context) {
        dir = new File(context.getFilesDir(), "rms");
    }

    // The records of the store (record id = index + 1), or null when it does not exist and create is false.
    public synchronized List<byte[]> openRecordStore(String name, boolean create) throws IOException {
        List<byte[]> records = stores.get(name);
        if (records == null) {
            File file = file(name);
            if (!file.exists() && !create) {
                return null;
            }
            records = new ArrayList<byte[]>();
            if (file.exists()) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                    for (int count = in.readInt(); count > 0; count--) {
                        byte[] record = new byte[in.readInt()];
                        in.readFully(record);
                        records.add(record);
                    }
                }
            } else {
                saveRecords(name, records);
            }
            stores.put(name, records);
        }
        return records;
    }

    public synchronized void saveRecords(String name, List<byte[]> records) throws IOException {
        dir.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file(name))))) {
            out.writeInt(records.size());
            for (byte[] record : records) {
                out.writeInt(record.length);
                out.write(record);
            }
        }
    }

    // Null when there is no store.
    public synchronized String[] listRecordStores() {
        String[] files = dir.list();
        if (files == null || files.length == 0) {
            return null;
        }
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = URLDecoder.decode(files[i].substring(0, files[i].length() - SUFFIX.length()), StandardCharsets.UTF_8);
        }
        return names;
    }

    private File file(String name) {
        return new File(dir, URLEncoder.encode(name, StandardCharsets.UTF_8) + SUFFIX);
    }
}
