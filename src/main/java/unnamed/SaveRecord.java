/*
 * Holds one save entry and converts it to and from a byte array. The layout is a UTF name, an int
 * count, five single bytes and a UTF description. serialize and deserialize must keep the same
 * field order. Errors are printed and swallowed rather than thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveRecord {
    public String name;
    public int count;
    public byte level;
    public byte rank;
    public byte slot;
    public byte flags;
    public byte tier;
    public String description;

    public SaveRecord() {}

    public SaveRecord(String nm, int cnt, byte lvl, byte rank, byte slot, byte flags, byte tier, String desc) {
        this.name = nm;
        this.count = cnt;
        this.level = lvl;
        this.rank = rank;
        this.slot = slot;
        this.flags = flags;
        this.tier = tier;
        this.description = desc;
    }

    // serialize this record into a byte[]
    public final byte[] serialize() {
        byte[] result = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // writeUTF throws on a null string or on more than 65535 encoded bytes. The catch then
            // leaves result null, so callers must handle a null return.
            dos.writeUTF(name);
            dos.writeInt(count);
            dos.writeByte(level);
            dos.writeByte(rank);
            dos.writeByte(slot);
            dos.writeByte(flags);
            dos.writeByte(tier);
            dos.writeUTF(description);
            dos.flush();
            // Size example: name "Ab" and description "Hi" give 2+2 + 4 + 5 + 2+2 = 17 bytes.
            result = baos.toByteArray();
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // deserialize a byte[] into this record
    public final void deserialize(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // If the data is null or too short, the exception is caught. Fields read before the
            // failure keep their new values, and later fields keep their old ones.
            name = dis.readUTF();
            count = dis.readInt();
            level = dis.readByte();
            rank = dis.readByte();
            slot = dis.readByte();
            flags = dis.readByte();
            tier = dis.readByte();
            description = dis.readUTF();
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
