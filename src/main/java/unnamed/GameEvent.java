package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class GameEvent {
   public int activePage = -1;
   public Vector triggers = new Vector();
   public int slot;
   public Actor data;

   public GameEvent(Level level) {
      // Reads an int slot, then two signed bytes for the tile position, in that order, from the
      // shared load stream. On a read failure the error is only printed, and data may stay null.
      DataInputStream stream = GameScreen.instance.loadStream;

      try {
         this.slot = stream.readInt();
         byte tx = stream.readByte();
         byte ty = stream.readByte();
         this.data = new Actor(level);
         this.data.placeAtTile(tx, ty);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Walks the triggers from last to first and stops at the first one that activates.
   public final void runTriggers(boolean immediate) {
      for(int i = this.triggers.size() - 1; i >= 0 && !((Trigger)this.triggers.elementAt(i)).tryActivate(immediate); --i) {
      }

   }

   // Index -1 always passes; indices 0..3 test the matching bit of this event's self switches.
   public final boolean hasSelfSwitch(int index) {
      boolean flag = true;
      if (index != -1) {
         // slot indexes level.selfSwitches, so it must lie within that array.
         byte flags = GameScreen.instance.level.selfSwitches[this.slot];
         switch (index) {
            case 0:
               flag = (flags & 1) != 0;
               break;
            case 1:
               flag = (flags & 2) != 0;
               break;
            case 2:
               flag = (flags & 4) != 0;
               break;
            case 3:
               flag = (flags & 8) != 0;
               break;
            default:
               flag = false;
         }
      }

      return flag;
   }
}
