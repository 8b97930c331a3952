/*
 * Loads one skill definition from the resource "/text/Skill/" + id. It reads two UTF strings, then
 * a run of ints of which some are discarded, then two counted lists of (int, byte) pairs. Read
 * failures are printed and swallowed, leaving the fields not yet read at their defaults. The
 * stream is closed in the finally block.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class SkillData {
    public int skillId;
    public String name;
    public String description;
    public int level;
    public int targetType;
    public int effectId;
    public int mana;
    public int duration;
    public int radius;
    public int range;
    public int[] effectIds;
    public byte[] effectLevels;
    public int[] requiredIds;
    public byte[] requiredLevels;

    public SkillData(int id) {
        InputStream in = MIDletBridge.getResourceAsStream(SkillData.class, "/text/Skill/" + id);
        DataInputStream dis = new DataInputStream(in);
        try {
            // skillId is assigned before any read, so it holds the requested id even when reading
            // fails.
            skillId = id;
            this.name = dis.readUTF();
            description = dis.readUTF();
            level = dis.readInt();
            targetType = dis.readInt();
            // Discarded ints are still read so the later fields stay aligned with the resource's
            // layout.
            dis.readInt();   // unused
            effectId = dis.readInt();
            mana = dis.readInt();
            duration = dis.readInt();
            dis.readInt();   // unused
            dis.readInt();   // unused
            dis.readInt();   // unused
            dis.readInt();   // unused
            dis.readInt();   // unused
            dis.readInt();   // unused
            radius = dis.readInt();
            dis.readInt();   // unused
            dis.readInt();   // unused
            range = dis.readInt();

            byte effCount = dis.readByte();
            // Unlike ItemData, a count of 0 here yields empty arrays rather than null.
            effectIds = new int[effCount];
            effectLevels = new byte[effCount];
            for (int i = 0; i < effCount; i++) {
                // Entries are interleaved, an int then a byte, so each effect takes 5 bytes after
                // the count.
                effectIds[i] = dis.readInt();
                effectLevels[i] = dis.readByte();
            }

            byte reqCount = dis.readByte();
            requiredIds = new int[reqCount];
            requiredLevels = new byte[reqCount];
            for (int i = 0; i < reqCount; i++) {
                // The required-skill list uses the same 5-byte pairing, with ids and levels in
                // parallel arrays.
                requiredIds[i] = dis.readInt();
                requiredLevels[i] = dis.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { dis.close(); } catch (IOException ignored) {}
        }
    }
}
