// Stand-in for the embedded emulator's class org.microemu.util.JadProperties (the attributes of a JAD file).
package org.microemu.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits each UTF-8 line at its first colon into a trimmed key and value; later duplicate keys
 * overwrite earlier ones.
 */
public class JadProperties {

    private final Map<String, String> properties = new HashMap<String, String>();

    // Reads "Key: value" lines.
    public void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                properties.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    public String getProperty(String key) {
        return properties.get(key);
    }
}
