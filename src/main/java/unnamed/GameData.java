/*
 * Holds game-wide settings as static fields, and one game's start settings and byte blocks as
 * instance fields, and looks up effects and blocks by number. The static block sets the starting
 * flags and limits once per class load. The constructor sets the per-game defaults and sizes every
 * block. getEffect builds a new EffectInfo on each call. getDataBlock returns this instance's own
 * arrays, so a write through the returned array changes this object's state.
 */
package unnamed;

public final class GameData {
   /**
    * Neither name has an initializer, so each stays null until assigned.
    */
   public static String backupVendorName;
   public static String backupSuiteName;
   public static int maxGold;
   public static boolean soundEnabled;
   public static boolean paused;
   public static boolean inBattle;
   public static boolean saving;
   public static boolean loading;
   public static boolean menuOpen;
   /**
    * noFade and cachePixels are not set in the static block, so they start as false.
    */
   public static boolean noFade;
   public static boolean cachePixels;
   public static int baseRate;
   public String playerName;
   public byte startMap;
   public int frameLimit;
   public byte spriteRows;
   public byte spriteCols;
   public byte animSpeed;
   public byte hitRadius;
   /**
    * 172 flags, all false at start; valid indices run from 0 to 171.
    */
   public boolean[] switchFlags;
   /**
    * Starts as an empty array rather than null, so reading its length gives 0.
    */
   public int[] itemIds;
   /**
    * Five ids, all 0 at start; Hero.partySize is also 5 but is a separate value.
    */
   public int[] partyIds;
   /**
    * Each of these 96 ids except 52 and 136 has a case in getDataBlock, and the 94 cases cover
    * exactly the other ids. Before 52, the block number is the id's position plus one, so 6 at
    * position 0 maps to dataBlock1 and 35 at position 1 to dataBlock2. From 53 on, the number
    * equals the position, so 53 at position 71 maps to dataBlock71 and 95 at position 94 to
    * dataBlock94.
    */
   public short[] mapIds;
   public byte[] dataBlock1;
   public byte[] dataBlock2;
   public byte[] dataBlock3;
   public byte[] dataBlock4;
   public byte[] dataBlock5;
   public byte[] dataBlock6;
   public byte[] dataBlock7;
   public byte[] dataBlock8;
   public byte[] dataBlock9;
   public byte[] dataBlock10;
   public byte[] dataBlock11;
   public byte[] dataBlock12;
   public byte[] dataBlock13;
   public byte[] dataBlock14;
   public byte[] dataBlock15;
   public byte[] dataBlock16;
   public byte[] dataBlock17;
   public byte[] dataBlock18;
   public byte[] dataBlock19;
   public byte[] dataBlock20;
   public byte[] dataBlock21;
   public byte[] dataBlock22;
   public byte[] dataBlock23;
   public byte[] dataBlock24;
   public byte[] dataBlock25;
   public byte[] dataBlock26;
   public byte[] dataBlock27;
   public byte[] dataBlock28;
   public byte[] dataBlock29;
   public byte[] dataBlock30;
   public byte[] dataBlock31;
   public byte[] dataBlock32;
   public byte[] dataBlock33;
   public byte[] dataBlock34;
   public byte[] dataBlock35;
   public byte[] dataBlock36;
   public byte[] dataBlock37;
   public byte[] dataBlock38;
   public byte[] dataBlock39;
   public byte[] dataBlock40;
   public byte[] dataBlock41;
   public byte[] dataBlock42;
   public byte[] dataBlock43;
   public byte[] dataBlock44;
   public byte[] dataBlock45;
   public byte[] dataBlock46;
   public byte[] dataBlock47;
   public byte[] dataBlock48;
   public byte[] dataBlock49;
   public byte[] dataBlock50;
   public byte[] dataBlock51;
   public byte[] dataBlock52;
   public byte[] dataBlock53;
   public byte[] dataBlock54;
   public byte[] dataBlock55;
   public byte[] dataBlock56;
   public byte[] dataBlock57;
   public byte[] dataBlock58;
   public byte[] dataBlock59;
   public byte[] dataBlock60;
   public byte[] dataBlock61;
   public byte[] dataBlock62;
   public byte[] dataBlock63;
   public byte[] dataBlock64;
   public byte[] dataBlock65;
   public byte[] dataBlock66;
   public byte[] dataBlock67;
   public byte[] dataBlock68;
   public byte[] dataBlock69;
   public byte[] dataBlock70;
   public byte[] dataBlock71;
   public byte[] dataBlock72;
   public byte[] dataBlock73;
   public byte[] dataBlock74;
   public byte[] dataBlock75;
   public byte[] dataBlock76;
   public byte[] dataBlock77;
   public byte[] dataBlock78;
   public byte[] dataBlock79;
   public byte[] dataBlock80;
   public byte[] dataBlock81;
   public byte[] dataBlock82;
   public byte[] dataBlock83;
   public byte[] dataBlock84;
   public byte[] dataBlock85;
   public byte[] dataBlock86;
   public byte[] dataBlock87;
   public byte[] dataBlock88;
   public byte[] dataBlock89;
   public byte[] dataBlock90;
   public byte[] dataBlock91;
   public byte[] dataBlock92;
   public byte[] dataBlock93;
   public byte[] dataBlock94;

   static {
      // maxGold equals the 99999 cap that Hero.getMaxHp applies outside mode 0. They are
      // separate literals, so changing one leaves the other as is.
      maxGold = 99999;
      // Java already makes the other flags false, so soundEnabled is the only flag here that
      // starts true. These assignments run once, when the class is loaded, not once per GameData.
      soundEnabled = true;
      paused = false;
      inBattle = false;
      saving = false;
      loading = false;
      menuOpen = false;
      baseRate = 97;
   }

   public GameData() {
      // Each new GameData gets these fixed defaults; nothing in this constructor reads saved data.
      this.playerName = "";
      this.startMap = 0;
      this.frameLimit = 28;
      this.spriteRows = 7;
      this.spriteCols = 10;
      this.animSpeed = 4;
      this.hitRadius = 4;
      // switchFlags is sized here by a literal, not from loaded data, so any switch index of 172
      // or more is out of range.
      this.switchFlags = new boolean[172];
      this.itemIds = new int[0];
      this.partyIds = new int[5];
      this.mapIds = new short[]{6, 35, 36, 42, 61, 105, 106, 46, 47, 107, 113, 129, 132, 13, 20, 66, 68, 69, 22, 62, 23, 96, 97, 120, 24, 33, 57, 60, 127, 128, 55, 134, 14, 15, 43, 16, 17, 45, 99, 100, 18, 98, 101, 104, 126, 19, 64, 26, 102, 103, 110, 119, 112, 114, 131, 27, 121, 125, 133, 28, 30, 31, 32, 38, 39, 40, 48, 49, 50, 51, 52, 53, 70, 71, 54, 56, 65, 115, 122, 116, 118, 73, 75, 77, 79, 81, 82, 84, 85, 87, 88, 90, 92, 94, 95, 136};
      // Every block is a new zero-filled array; most hold one byte, and the largest, dataBlock19,
      // holds 36.
      this.dataBlock1 = new byte[5];
      this.dataBlock2 = new byte[2];
      this.dataBlock3 = new byte[1];
      this.dataBlock4 = new byte[1];
      this.dataBlock5 = new byte[1];
      this.dataBlock6 = new byte[1];
      this.dataBlock7 = new byte[1];
      this.dataBlock8 = new byte[3];
      this.dataBlock9 = new byte[1];
      this.dataBlock10 = new byte[2];
      this.dataBlock11 = new byte[1];
      this.dataBlock12 = new byte[1];
      this.dataBlock13 = new byte[1];
      this.dataBlock14 = new byte[24];
      this.dataBlock15 = new byte[19];
      this.dataBlock16 = new byte[3];
      this.dataBlock17 = new byte[1];
      this.dataBlock18 = new byte[1];
      this.dataBlock19 = new byte[36];
      this.dataBlock20 = new byte[1];
      this.dataBlock21 = new byte[33];
      this.dataBlock22 = new byte[17];
      this.dataBlock23 = new byte[1];
      this.dataBlock24 = new byte[11];
      this.dataBlock25 = new byte[32];
      this.dataBlock26 = new byte[19];
      this.dataBlock27 = new byte[4];
      this.dataBlock28 = new byte[3];
      this.dataBlock29 = new byte[1];
      this.dataBlock30 = new byte[1];
      this.dataBlock31 = new byte[2];
      this.dataBlock32 = new byte[2];
      this.dataBlock33 = new byte[5];
      this.dataBlock34 = new byte[14];
      this.dataBlock35 = new byte[1];
      this.dataBlock36 = new byte[5];
      this.dataBlock37 = new byte[11];
      this.dataBlock38 = new byte[3];
      this.dataBlock39 = new byte[1];
      this.dataBlock40 = new byte[1];
      this.dataBlock41 = new byte[8];
      this.dataBlock42 = new byte[1];
      this.dataBlock43 = new byte[5];
      this.dataBlock44 = new byte[1];
      this.dataBlock45 = new byte[1];
      this.dataBlock46 = new byte[10];
      this.dataBlock47 = new byte[23];
      this.dataBlock48 = new byte[7];
      this.dataBlock49 = new byte[6];
      this.dataBlock50 = new byte[1];
      this.dataBlock51 = new byte[1];
      this.dataBlock52 = new byte[1];
      this.dataBlock53 = new byte[7];
      this.dataBlock54 = new byte[1];
      this.dataBlock55 = new byte[1];
      this.dataBlock56 = new byte[8];
      this.dataBlock57 = new byte[6];
      this.dataBlock58 = new byte[10];
      this.dataBlock59 = new byte[1];
      this.dataBlock60 = new byte[1];
      this.dataBlock61 = new byte[3];
      this.dataBlock62 = new byte[2];
      this.dataBlock63 = new byte[10];
      this.dataBlock64 = new byte[2];
      this.dataBlock65 = new byte[2];
      this.dataBlock66 = new byte[2];
      this.dataBlock67 = new byte[1];
      this.dataBlock68 = new byte[1];
      this.dataBlock69 = new byte[1];
      this.dataBlock70 = new byte[1];
      this.dataBlock71 = new byte[1];
      this.dataBlock72 = new byte[1];
      this.dataBlock73 = new byte[1];
      this.dataBlock74 = new byte[1];
      this.dataBlock75 = new byte[2];
      this.dataBlock76 = new byte[1];
      this.dataBlock77 = new byte[1];
      this.dataBlock78 = new byte[1];
      this.dataBlock79 = new byte[1];
      this.dataBlock80 = new byte[1];
      this.dataBlock81 = new byte[1];
      this.dataBlock82 = new byte[1];
      this.dataBlock83 = new byte[1];
      this.dataBlock84 = new byte[1];
      this.dataBlock85 = new byte[1];
      this.dataBlock86 = new byte[1];
      this.dataBlock87 = new byte[1];
      this.dataBlock88 = new byte[1];
      this.dataBlock89 = new byte[1];
      this.dataBlock90 = new byte[1];
      this.dataBlock91 = new byte[1];
      this.dataBlock92 = new byte[1];
      this.dataBlock93 = new byte[1];
      this.dataBlock94 = new byte[1];
   }

   // Builds the animation description for an effect id, or null for an unknown id.
   public static EffectInfo getEffect(int effectId) {
      EffectInfo info = null;
      switch (effectId) {
         case 1:
            // The fourth argument, 10, matches the length of the delay array: ten delays of 50
            // each, 500 in all.
            info = new EffectInfo("effect09001.png", 0, 0, 10, new int[]{50, 50, 50, 50, 50, 50, 50, 50, 50, 50});
            break;
         case 2:
            // Ids 2 to 8 share every number and differ only in image name; their delays add up to
            // 50 + 70 + 90 + 500 + 50 = 760, with the long 500 on the fourth of five entries.
            info = new EffectInfo("effect09002.png", 0, 2, 5, new int[]{50, 70, 90, 500, 50});
            break;
         case 3:
            info = new EffectInfo("effect09003.png", 0, 2, 5, new int[]{50, 70, 90, 500, 50});
            break;
         case 4:
            info = new EffectInfo("effect09004.png", 0, 2, 5, new int[]{50, 70, 90, 500, 50});
            break;
         case 5:
            info = new EffectInfo("effect09005.png", 0, 2, 5, new int[]{50, 70, 90, 500, 50});
            break;
         case 6:
            info = new EffectInfo("effect09006.png", 0, 2, 5, new int[]{50, 70, 90, 500, 50});
            break;
         case 7:
            info = new EffectInfo("effect09007.png", 0, 2, 5, new int[]{50, 70, 90, 500, 50});
            break;
         case 8:
            info = new EffectInfo("effect09008.png", 0, 2, 5, new int[]{50, 70, 90, 500, 50});
            break;
         case 9:
            // Id 9 differs from ids 2 to 8 in its second argument, 2 instead of 0, and in its even
            // delays of 50.
            info = new EffectInfo("effect09009.png", 2, 2, 5, new int[]{50, 50, 50, 50, 50});
      }

      // A new EffectInfo and a new delay array are made on each call, so a caller changing its
      // copy does not affect later lookups; 0, negatives and ids above 9 give null.
      return info;
   }

   // Returns the data block stored under the given id, or null if no block uses that id.
   public final byte[] getDataBlock(int blockId) {
      // Bare dataBlockN and this.dataBlockN name the same instance field, so the mixed forms below
      // behave alike. The array itself is returned, not a copy.
      byte[] block = null;
      switch(blockId) {
         // Id 6, the first id in mapIds, gives dataBlock1 of 5 bytes.
         case 6:
            block = this.dataBlock1;
            break;
         // Cases run in id order, not block order: 13 gives dataBlock14 of 24 bytes, while 14
         // gives dataBlock33 of 5 bytes.
         case 13:
            block = dataBlock14;
            break;
         case 14:
            block = dataBlock33;
            break;
         case 15:
            block = dataBlock34;
            break;
         case 16:
            block = dataBlock36;
            break;
         case 17:
            block = dataBlock37;
            break;
         case 18:
            block = dataBlock41;
            break;
         case 19:
            block = dataBlock46;
            break;
         case 20:
            block = dataBlock15;
            break;
         // Id 21 has no case, so getDataBlock(21) returns null; the same holds for every gap
         // between these ids.
         case 22:
            block = dataBlock19;
            break;
         case 23:
            block = dataBlock21;
            break;
         case 24:
            block = dataBlock25;
            break;
         case 26:
            block = dataBlock48;
            break;
         case 27:
            block = dataBlock56;
            break;
         case 28:
            block = dataBlock60;
            break;
         case 30:
            block = dataBlock61;
            break;
         case 31:
            block = dataBlock62;
            break;
         case 32:
            block = dataBlock63;
            break;
         case 33:
            block = dataBlock26;
            break;
         // Ids 35, 36 and 42 give dataBlock2, dataBlock3 and dataBlock4, matching the second to
         // fourth ids in mapIds.
         case 35:
            block = this.dataBlock2;
            break;
         case 36:
            block = this.dataBlock3;
            break;
         case 38:
            block = dataBlock64;
            break;
         case 39:
            block = dataBlock65;
            break;
         case 40:
            block = dataBlock66;
            break;
         case 42:
            block = this.dataBlock4;
            break;
         case 43:
            block = dataBlock35;
            break;
         case 45:
            block = dataBlock38;
            break;
         case 46:
            block = this.dataBlock8;
            break;
         case 47:
            block = this.dataBlock9;
            break;
         case 48:
            block = dataBlock67;
            break;
         case 49:
            block = dataBlock68;
            break;
         case 50:
            block = dataBlock69;
            break;
         case 51:
            block = dataBlock70;
            break;
         // There is no case 52, so getDataBlock(52) returns null even though mapIds lists 52.
         case 53:
            block = dataBlock71;
            break;
         case 54:
            block = dataBlock74;
            break;
         case 55:
            block = dataBlock31;
            break;
         case 56:
            block = dataBlock75;
            break;
         case 57:
            block = dataBlock27;
            break;
         case 60:
            block = dataBlock28;
            break;
         case 61:
            block = this.dataBlock5;
            break;
         case 62:
            block = dataBlock20;
            break;
         case 64:
            block = dataBlock47;
            break;
         case 65:
            block = dataBlock76;
            break;
         case 66:
            block = dataBlock16;
            break;
         case 68:
            block = dataBlock17;
            break;
         case 69:
            block = dataBlock18;
            break;
         case 70:
            block = dataBlock72;
            break;
         case 71:
            block = dataBlock73;
            break;
         // Ids 73 to 95 map in order to dataBlock81 through dataBlock94, one block per id.
         case 73:
            block = dataBlock81;
            break;
         case 75:
            block = dataBlock82;
            break;
         case 77:
            block = dataBlock83;
            break;
         case 79:
            block = dataBlock84;
            break;
         case 81:
            block = dataBlock85;
            break;
         case 82:
            block = dataBlock86;
            break;
         case 84:
            block = dataBlock87;
            break;
         case 85:
            block = dataBlock88;
            break;
         case 87:
            block = dataBlock89;
            break;
         case 88:
            block = dataBlock90;
            break;
         case 90:
            block = dataBlock91;
            break;
         case 92:
            block = dataBlock92;
            break;
         case 94:
            block = dataBlock93;
            break;
         // mapIds also lists 136 after 95, but no case exists for it, so it returns null.
         case 95:
            block = dataBlock94;
            break;
         // Ids 96 to 107 are consecutive here, yet their blocks jump between dataBlock22,
         // dataBlock23, dataBlock42, dataBlock39 and others.
         case 96:
            block = dataBlock22;
            break;
         case 97:
            block = dataBlock23;
            break;
         case 98:
            block = dataBlock42;
            break;
         case 99:
            block = dataBlock39;
            break;
         case 100:
            block = dataBlock40;
            break;
         case 101:
            block = dataBlock43;
            break;
         case 102:
            block = dataBlock49;
            break;
         case 103:
            block = dataBlock50;
            break;
         case 104:
            block = dataBlock44;
            break;
         case 105:
            block = this.dataBlock6;
            break;
         case 106:
            block = this.dataBlock7;
            break;
         case 107:
            block = this.dataBlock10;
            break;
         case 110:
            block = dataBlock51;
            break;
         case 112:
            block = dataBlock53;
            break;
         case 113:
            block = this.dataBlock11;
            break;
         case 114:
            block = dataBlock54;
            break;
         case 115:
            block = dataBlock77;
            break;
         case 116:
            block = dataBlock79;
            break;
         case 118:
            block = dataBlock80;
            break;
         case 119:
            block = dataBlock52;
            break;
         case 120:
            block = dataBlock24;
            break;
         case 121:
            block = dataBlock57;
            break;
         case 122:
            block = dataBlock78;
            break;
         case 125:
            block = dataBlock58;
            break;
         case 126:
            block = dataBlock45;
            break;
         case 127:
            block = dataBlock29;
            break;
         case 128:
            block = dataBlock30;
            break;
         case 129:
            block = this.dataBlock12;
            break;
         case 131:
            block = dataBlock55;
            break;
         case 132:
            block = this.dataBlock13;
            break;
         case 133:
            block = dataBlock59;
            break;
         case 134:
            block = dataBlock32;
      }

      // Callers must handle null, which is returned for every id without a case.
      return block;
   }
}
