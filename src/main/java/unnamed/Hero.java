/*
 * Holds one party member's stored values and computes totals that include equipment. setEquipment
 * keeps equipIds and equipment in step: it stores the id, then fetches that id's EquipmentData
 * from the data loader. Each stat getter adds the matching field of every non-null slot to the
 * base field, and some getters then clamp the sum. Tags and items are created lazily by their
 * getters, so getTags must run before addTag or removeTag, which use the field directly.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

/**
 * One hero's base stats plus five equipment slots. Each derived stat is its base value plus one
 * field of every equipped EquipmentData.
 */
public final class Hero {
   /**
    * Static and not final, so a change here affects every Hero; the five-slot arrays below are
    * sized by their own literal 5, not by this field.
    */
   public static int partySize = 5;
   public String faceKey;
   public String description;
   public int id;
   public int level;
   public int baseAgility;
   public int baseAttack;
   public int baseDefense;
   public int baseHit;
   public int baseDodge;
   public int baseSpellAttack;
   public int baseMaxMp;
   public int baseResist;
   public int baseCritical;
   public String skillName;
   public int baseMaxHp;
   public int attackSkillId;
   public int goldReward;
   public int rank;
   public int baseConstitution;
   public int baseWisdom;
   public String name;
   public String portraitName;
   public boolean active;
   public int[] skillIds;
   public Vector tags;
   public int[][] levelTable;
   public int points;
   public int[] stats;
   /**
    * Created on the first getItems call; read it only through that method.
    */
   private Vector items;
   public int[] skills;
   public int[] tagIds;
   public int mp;
   public int baseStrength;
   public int[] battleLayout;
   public int experience;
   public int rankIndex;
   public int quests;
   public int maxLevel;
   public String weaponName;
   public String armorName;
   public String itemEffectImage;
   public String helmetName;
   public String shoeName;
   public int[] equipIds;
   public EquipmentData[] equipment;

   /**
    * tags, items, skillIds and the other arrays not set here start as null.
    */
   public Hero() {
      this.faceKey = "none_face";
      this.description = "";
      this.skillName = "";
      this.weaponName = "";
      this.armorName = "";
      this.itemEffectImage = "";
      this.helmetName = "";
      this.shoeName = "";
      this.equipIds = new int[5];
      // All five slots start empty, so every stat getter returns its base value, clamped where
      // that getter clamps, until setEquipment fills a slot.
      this.equipment = new EquipmentData[5];
   }

   public final int getMaxMp() {
      int total = this.baseMaxMp;
      for(int i = 0; i < this.equipment.length; ++i) {
         total += this.equipment[i] != null ? this.equipment[i].maxMp : 0;
      }

      // Example: a total of 0 becomes 1, and 12000 becomes 9999.
      return Math.min(Math.max(total, 1), 9999);
   }

   // Mode 0 caps the result at 9999, any other mode at 99999.
   public final int getMaxHp(int mode) {
      int total = this.baseMaxHp;
      for(int i = 0; i < this.equipment.length; ++i) {
         total += this.equipment[i] != null ? this.equipment[i].maxHp : 0;
      }

      return mode == 0 ? Math.min(Math.max(total, 1), 9999) : Math.min(Math.max(total, 1), 99999);
   }

   public final EquipmentData getEquipment(int slotIndex) {
      // slotIndex must be 0 to 4; an empty slot returns null.
      return this.equipment[slotIndex];
   }

   public final Vector getItems() {
      if (this.items == null) {
         this.items = new Vector();
      }

      return this.items;
   }

   public final void setEquipment(int slotIndex, int itemId) {
      this.equipIds[slotIndex] = itemId;
      // The id is stored before the lookup, so equipIds and equipment stay paired. If the loader
      // gives null, the slot adds nothing to any stat, while hasEquipment still finds the id.
      this.equipment[slotIndex] = RPGMIDlet.instance.dataLoader.getEquipmentData(this.equipIds[slotIndex]);
   }

   public final void addTag(String tag) {
      // tags must already exist, through getTags or direct assignment, or this throws
      // NullPointerException; tags are compared with equals, so a second equal tag is ignored.
      for(int i = 0; i < this.tags.size(); ++i) {
         if (((String)this.tags.elementAt(i)).equals(tag)) {
            return;
         }
      }

      this.tags.addElement(tag);
   }

   public final boolean hasEquipment(int itemId) {
      boolean found = false;
      for(int i = 0; i < this.equipIds.length; ++i) {
         // An itemId of 0 matches any slot never set, since equipIds start as zeros.
         if (this.equipIds[i] == itemId) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Unlike max HP and max MP, the attack, defense, resist and spell attack totals are not clamped
    * and can reach zero or below.
    */
   public final int getAttack() {
      int total = this.baseAttack;
      for(int i = 0; i < this.equipment.length; ++i) {
         total += this.equipment[i] != null ? this.equipment[i].attack : 0;
      }

      return total;
   }

   public final Vector getTags() {
      if (this.tags == null) {
         this.tags = new Vector();
      }

      return this.tags;
   }

   public final void removeTag(String tag) {
      // Only the first equal entry is removed, and an absent tag leaves the list as is; tags must
      // not be null here.
      for(int i = 0; i < this.tags.size(); ++i) {
         if (((String)this.tags.elementAt(i)).equals(tag)) {
            this.tags.removeElementAt(i);
            break;
         }
      }

   }

   public final int getDefense() {
      int total = this.baseDefense;
      for(int i = 0; i < this.equipment.length; ++i) {
         total += this.equipment[i] != null ? this.equipment[i].defense : 0;
      }

      return total;
   }

   public final int getStrength() {
      int total = this.baseStrength;
      for(int i = 0; i < this.equipment.length; ++i) {
         total += this.equipment[i] != null ? this.equipment[i].strength : 0;
      }

      // Strength, agility, hit and dodge clamp to 1 to 999: base 995 plus 10 from equipment gives
      // 999, and a total of -3 gives 1.
      return Math.min(Math.max(total, 1), 999);
   }

   public final int getAgility() {
      int total = this.baseAgility;
      for(int i = 0; i < this.equipment.length; ++i) {
         total += this.equipment[i] != null ? this.equipment[i].agility : 0;
      }

      return Math.min(Math.max(total, 1), 999);
   }

   public final int getHit() {
      int total = this.baseHit;
      for(int i = 0; i < this.equipment.length; ++i) {
         total += this.equipment[i] != null ? this.equipment[i].hit : 0;
      }

      return Math.min(Math.max(total, 1), 999);
   }

   public final int getDodge() {
      int total = this.baseDodge;
      for(int i = 0; i < this.equipment.length; ++i) {
         total += this.equipment[i] != null ? this.equipment[i].dodge : 0;
      }

      return Math.min(Math.max(total, 1), 999);
   }

   public final int getCritical() {
      int total = this.baseCritical;
      for(int i = 0; i < this.equipment.length; ++i) {
         total += this.equipment[i] != null ? this.equipment[i].critical : 0;
      }

      // Critical clamps to 1 to 100, so a total of 150 reads as 100.
      return Math.min(Math.max(total, 1), 100);
   }

   public final int getResist() {
      int total = this.baseResist;
      for(int i = 0; i < this.equipment.length; ++i) {
         total += this.equipment[i] != null ? this.equipment[i].resist : 0;
      }

      return total;
   }

   public final int getSpellAttack() {
      int total = this.baseSpellAttack;
      for(int i = 0; i < this.equipment.length; ++i) {
         total += this.equipment[i] != null ? this.equipment[i].spellAttack : 0;
      }

      return total;
   }
}
