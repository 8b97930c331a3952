/*
 * Parses one equipment record from a binary stream in a fixed field order. The order is id, type,
 * name and description, a run of short stats and limits, and a flag. Three counted lists follow:
 * skill ids, item ids with probabilities, and event ids with flags.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EquipmentData {
  public int id;
  
  public byte type;
  
  public String name;
  
  public String desc;
  
  public short maxHp;
  
  public short maxMp;
  
  public short strength;
  
  public short agility;
  
  public short attack;
  
  public short defense;
  
  public short hit;
  
  public short dodge;
  
  public short critical;
  
  public short spellAttack;
  
  public short resist;
  
  public short maxOwned;
  
  public short minOwned;
  
  public short price;
  
  public boolean hasFlag;
  
  public int[] skillIds;
  
  public int[] itemIds;
  
  public byte[] itemProbs;
  
  public int[] eventIds;
  
  public byte[] eventFlags;
  
  /**
   * Reads must follow the stored order exactly. Any IOException from a stream that ends early
   * propagates, so no object is returned.
   */
  public EquipmentData(DataInputStream stream) throws IOException {
    this.id = stream.readInt();
    this.type = stream.readByte();
    this.name = stream.readUTF();
    this.desc = stream.readUTF();
    this.maxHp = stream.readShort();
    this.maxMp = stream.readShort();
    this.strength = stream.readShort();
    // some stored values are read and skipped
    stream.readShort();
    this.agility = stream.readShort();
    stream.readShort();
    this.attack = stream.readShort();
    this.defense = stream.readShort();
    this.hit = stream.readShort();
    this.dodge = stream.readShort();
    this.critical = stream.readShort();
    this.spellAttack = stream.readShort();
    this.resist = stream.readShort();
    stream.readShort();
    this.maxOwned = stream.readShort();
    this.minOwned = stream.readShort();
    this.price = stream.readShort();
    this.hasFlag = stream.readBoolean();
    stream.readByte();
    // Counts are signed bytes, so a list holds at most 127 entries. A count of zero or below reads
    // nothing and leaves that array null, so callers must check for null.
    byte count = stream.readByte();
    if (count > 0) {
      this.skillIds = new int[count];
      byte index;
      for (index = 0; index < count; index++)
        this.skillIds[index] = stream.readInt(); 
    } 
    count = stream.readByte();
    if (count > 0) {
      this.itemIds = new int[count];
      // itemIds and itemProbs are parallel arrays of equal length, read as an int then a byte per
      // entry. The event pair below follows the same pattern.
      this.itemProbs = new byte[count];
      byte index;
      for (index = 0; index < count; index++) {
        this.itemIds[index] = stream.readInt();
        this.itemProbs[index] = stream.readByte();
      } 
    } 
    count = stream.readByte();
    if (count > 0) {
      this.eventIds = new int[count];
      this.eventFlags = new byte[count];
      for (byte index = 0; index < count; index++) {
        this.eventIds[index] = stream.readInt();
        this.eventFlags[index] = stream.readByte();
      } 
    } 
  }
}
