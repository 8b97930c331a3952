package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stage record read field by field in file order. Adding, removing or reordering any read shifts
 * every later field. An IOException, including end of stream on a truncated record, leaves no
 * object.
 */
public final class StageHeader {
  public int id;
  
  public byte type;
  
  public String name;
  
  public String desc;
  
  public short mapWidth;
  
  public short mapHeight;
  
  public short mapTileWidth;
  
  public short mapTileHeight;
  
  public short spritePixelWidth;
  
  public short spritePixelHeight;
  
  public short hitboxWidth;
  
  public short hitboxHeight;
  
  public short speed;
  
  public short atk;
  
  public short def;
  
  public short maxHp;
  
  public short maxMp;
  
  public short expDrop;
  
  public boolean hasFlag;
  
  public int[] skillIds;
  
  public int[] itemIds;
  
  public byte[] itemProbs;
  
  public int[] eventIds;
  
  public byte[] eventFlags;
  
  public StageHeader(DataInputStream stream) throws IOException {
    this.id = stream.readInt();
    this.type = stream.readByte();
    this.name = stream.readUTF();
    this.desc = stream.readUTF();
    this.mapWidth = stream.readShort();
    this.mapHeight = stream.readShort();
    this.mapTileWidth = stream.readShort();
    // some stored values are read and skipped
    stream.readShort();
    this.mapTileHeight = stream.readShort();
    stream.readShort();
    this.spritePixelWidth = stream.readShort();
    this.spritePixelHeight = stream.readShort();
    this.hitboxWidth = stream.readShort();
    this.hitboxHeight = stream.readShort();
    this.speed = stream.readShort();
    this.atk = stream.readShort();
    this.def = stream.readShort();
    stream.readShort();
    this.maxHp = stream.readShort();
    this.maxMp = stream.readShort();
    this.expDrop = stream.readShort();
    this.hasFlag = stream.readBoolean();
    // This byte is discarded but must still be consumed before the list counts.
    stream.readByte();
    // List counts are signed bytes, so there are at most 127 entries per list. A zero or negative
    // count leaves that array null, so readers must null-check skillIds, itemIds, itemProbs,
    // eventIds and eventFlags.
    byte count = stream.readByte();
    if (count > 0) {
      this.skillIds = new int[count];
      byte index;
      for (index = 0; index < count; index++)
        this.skillIds[index] = stream.readInt(); 
    } 
    count = stream.readByte();
    if (count > 0) {
      // itemIds and itemProbs are parallel, and entry i is read as an int followed by a byte.
      // eventIds and eventFlags follow the same layout.
      this.itemIds = new int[count];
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
