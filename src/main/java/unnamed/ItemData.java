/*
 * Builds one item record by reading its fields from a DataInputStream in a fixed order. Some
 * values are read and thrown away so that the fields after them stay aligned. The record ends with
 * three counted lists. The reads must match the byte layout of the source exactly, because any
 * added or dropped read shifts every field after it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemData {
    public int itemId;
    public byte type;
    public String name;
    public String description;
    public int effectId;
    public short width;
    public short height;
    public short startX;
    public short startY;
    public short maxOwned;
    public short minOwned;
    public short price;
    public boolean locked;
    public byte targetType;
    public byte climate;
    public boolean hidden;
    public int[] excludedHeroIds;
    public int[] triggerIds;
    public byte[] triggerFlags;
    public int[] itemIds;
    public byte[] itemCounts;

    /**
     * Consumes one whole record from the stream's current position and leaves the stream just past
     * its last list, so the caller can go on reading from the same stream. A truncated stream
     * makes a read throw EOFException, which propagates out of the constructor.
     */
    public ItemData(DataInputStream dis) throws IOException {
        this.itemId        = dis.readInt();
        this.type         = dis.readByte();
        // readUTF first reads a two-byte length and then that many bytes of modified UTF-8.
        this.name         = dis.readUTF();
        this.description     = dis.readUTF();
        // The discarded reads still consume their bytes; removing one would shift every later
        // field.
        dis.readByte();   // unused
        this.effectId        = dis.readInt();
        this.width        = dis.readShort();
        this.height       = dis.readShort();
        dis.readShort();  // unused
        dis.readShort();  // unused
        dis.readShort();  // unused
        dis.readShort();  // unused
        dis.readShort();  // unused
        this.startX       = dis.readShort();
        this.startY       = dis.readShort();
        dis.readShort();  // unused
        dis.readShort();  // unused
        this.maxOwned     = dis.readShort();
        this.minOwned     = dis.readShort();
        this.price        = dis.readShort();
        this.locked       = dis.readBoolean();
        this.targetType   = dis.readByte();
        this.climate      = dis.readByte();
        this.hidden       = dis.readBoolean();

        // enemies
        byte enemyCount = dis.readByte();
        // The count is a signed byte, so a list holds at most 127 entries. A count of zero or less
        // allocates nothing and leaves the array null rather than empty, so readers must check for
        // null.
        if (enemyCount > 0) {
            this.excludedHeroIds = new int[enemyCount];
            for (int i = 0; i < enemyCount; i++) {
                this.excludedHeroIds[i] = dis.readInt();
            }
        }

        // triggers
        byte triggerCount = dis.readByte();
        if (triggerCount > 0) {
            // triggerIds and triggerFlags are parallel arrays. Each entry is read as an int and
            // then a byte, 5 bytes per trigger, so 2 triggers take 10 bytes after the count.
            this.triggerIds   = new int[triggerCount];
            this.triggerFlags = new byte[triggerCount];
            for (int i = 0; i < triggerCount; i++) {
                this.triggerIds[i]   = dis.readInt();
                this.triggerFlags[i] = dis.readByte();
            }
        }

        // items
        byte itemCount = dis.readByte();
        if (itemCount > 0) {
            // itemIds and itemCounts pair up the same way: entry i is one int followed by one
            // byte.
            this.itemIds    = new int[itemCount];
            this.itemCounts = new byte[itemCount];
            for (int i = 0; i < itemCount; i++) {
                this.itemIds[i]    = dis.readInt();
                this.itemCounts[i] = dis.readByte();
            }
        }
    }
}
