/*
 * Chooses between two lists of event commands by testing game state. Each constructor stores both
 * lists and a condition type, and copies its numbers only into the fields that type reads, so the
 * constructor used must suit the type. evaluate tests one of these: a pair list in the data
 * loader, a party hero's equipment or counters, the gold total, or a switch flag. It then passes
 * the chosen list to the given Trigger.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

public final class ConditionalBranch extends ViewBase {
   public Vector trueList;
   public Vector falseList;
   public byte conditionType;
   public int threshold;
   public int switchIndex;
   public int targetId;
   public int minValue;
   public int characterId;
   public int itemId;

   public ConditionalBranch(Vector trueEvents, Vector falseEvents, int value, byte condType) {
      this.trueList = trueEvents;
      this.falseList = falseEvents;
      super.kind = 37;
      this.conditionType = condType;
      // Only types 5 and 7 keep the value here; with any other type the value is dropped and every
      // condition field stays 0.
      switch (condType) {
         case 5:
            this.threshold = value;
            break;
         case 7:
            this.switchIndex = value;
      }

   }

   public ConditionalBranch(Vector trueEvents, Vector falseEvents, int value1, int value2, byte condType) {
      this.trueList = trueEvents;
      this.falseList = falseEvents;
      super.kind = 37;
      this.conditionType = condType;
      // Types 0 to 4 use both values. A type such as 5 built here leaves threshold at 0, so
      // evaluate treats any gold of 0 or more as true.
      switch (condType) {
         case 0:
            this.targetId = value1;
            this.minValue = value2;
            break;
         case 1:
            this.characterId = value1;
            this.itemId = value2;
            break;
         case 2:
         case 3:
         case 4:
            this.characterId = value1;
            this.minValue = value2;
            break;
      }

   }

   /**
    * The two strings are not stored, so only condType decides what evaluate does for a branch
    * built here.
    */
   public ConditionalBranch(Vector trueEvents, Vector falseEvents, String firstText, String secondText, byte condType) {
      this.trueList = trueEvents;
      this.falseList = falseEvents;
      super.kind = 37;
      this.conditionType = condType;
   }

   // Picks the true or false list for the condition type and hands it to the trigger;
   // unsupported types dispatch nothing.
   public final void evaluate(Trigger target) {
      Vector result = null;
      int index;
      switch (this.conditionType) {
         case 0:
            index = 0;
            // Each entry is an int array, with the id in index 0 and the value in index 1. The
            // branch is true when some entry has the id and a value above minValue, so with
            // minValue 3 a value of 4 passes and 3 does not.
            int count = RPGMIDlet.instance.dataLoader.slotsOne.size();

            while(true) {
               if (index < count) {
                  int[] entry = (int[])RPGMIDlet.instance.dataLoader.slotsOne.elementAt(index);
                  if (entry[0] != this.targetId || entry[1] <= this.minValue) {
                     ++index;
                     continue;
                  }

                  result = this.trueList;
               } else {
                  result = this.falseList;
               }
               break;
            }
            break;
         case 1:
            index = 0;

            while(true) {
               if (index < RPGMIDlet.instance.partyManager.items.size()) {
                  Hero hero = (Hero)RPGMIDlet.instance.partyManager.items.elementAt(index);
                  // equipIds start as zeros, so itemId 0 matches a hero with any slot never set
                  // through setEquipment.
                  if (hero.id != this.characterId || !hero.hasEquipment(this.itemId)) {
                     ++index;
                     continue;
                  }

                  result = this.trueList;
               } else {
                  result = this.falseList;
               }
               break;
            }
            break;
         case 2:
            index = 0;

            // A hero with the right id but too low a count only moves the search on, so if two
            // heroes share the id, either one can make the branch true.
            while(true) {
               if (index < RPGMIDlet.instance.partyManager.items.size()) {
                  Hero hero = (Hero)RPGMIDlet.instance.partyManager.items.elementAt(index);
                  if (hero.id != this.characterId || hero.quests <= this.minValue) {
                     ++index;
                     continue;
                  }

                  result = this.trueList;
               } else {
                  result = this.falseList;
               }
               break;
            }
            break;
         case 3:
            index = 0;

            while(true) {
               if (index < RPGMIDlet.instance.partyManager.items.size()) {
                  Hero hero = (Hero)RPGMIDlet.instance.partyManager.items.elementAt(index);
                  if (hero.id != this.characterId || hero.points <= this.minValue) {
                     ++index;
                     continue;
                  }

                  result = this.trueList;
               } else {
                  result = this.falseList;
               }
               break;
            }
            break;
         case 4:
            index = 0;

            while(true) {
               if (index < RPGMIDlet.instance.partyManager.items.size()) {
                  Hero hero = (Hero)RPGMIDlet.instance.partyManager.items.elementAt(index);
                  // This reads the current mp field, not getMaxMp.
                  if (hero.id != this.characterId || hero.mp <= this.minValue) {
                     ++index;
                     continue;
                  }

                  result = this.trueList;
               } else {
                  result = this.falseList;
               }
               break;
            }
            break;
         case 5:
            // Unlike types 0 to 4, this comparison is inclusive: gold 3 meets threshold 3.
            if (RPGMIDlet.instance.dataLoader.gold >= this.threshold) {
               result = this.trueList;
            } else {
               result = this.falseList;
            }
            break;
         // Type 6 and unknown types return before dispatch, so the trigger receives no list at
         // all.
         case 6:
         default:
            return;
         case 7:
            // switchIndex must be a valid index into config.switchFlags, or this throws
            // ArrayIndexOutOfBoundsException.
            if (GameScreen.instance.config.switchFlags[this.switchIndex]) {
               result = this.trueList;
            } else {
               result = this.falseList;
            }
      }

      target.dispatch(result);
   }
}
