/*
 * Reads one move step from a stream: a kind byte, then the operand bytes that kind needs.
 */
package unnamed;

import java.io.DataInputStream;

public final class MoveStep {
  public byte kind;
  
  public byte firstValue;
  
  public byte secondValue;
  
  public MoveStep(DataInputStream stream) {
    try {
      this.kind = stream.readByte();
      // Kinds 15, 16 and 10 read one byte, kind 9 reads two, and any other kind reads none. A
      // failed read is printed, and unread fields stay 0.
      switch (this.kind) {
        case 15:
          this.firstValue = stream.readByte();
          break;
        case 16:
          this.firstValue = stream.readByte();
          break;
        case 9:
          this.firstValue = stream.readByte();
          this.secondValue = stream.readByte();
          break;
        case 10:
          this.firstValue = stream.readByte();
          break;
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
}
