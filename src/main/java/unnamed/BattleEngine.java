package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

// BattleEngine - Handles hit calculation, damage formula, skill/item effects, and level-up processing
public final class BattleEngine {
	
	// --- Battle outcome state ---
	public boolean critical;   // true if the last attack was a critical hit
	public boolean hit;        // true if the last attack landed
	public int damageDealt;    // computed damage amount from last calcDamage call
	
	// Static flag, reset at the start of applySkillStates
	public static boolean stateResisted = false;
	
	public BattleEngine() {
		critical = false;
		hit = false;
	}
	
	// --- Damage calculation for different skill/effect types ---
	// Handles normal attacks (type 0), skill effects (type 1), and item effects (type 2)
	private int calcDamage(Hero attacker, Hero target, int[] atkItemBonus, int[] defItemBonus, byte skillType, int skillId) {
		int baseDamage = 1;   // base damage before randomization
		int finalDamage = 0;  // final result

		switch (skillType) {
		case 0: // Normal attack
			// Attack power from attack and strength, scaled by item bonuses
			int attackRaw = (attacker.getAttack() * atkItemBonus[6]) / 100;
			int strengthFactor = attacker.getStrength();
			int attackPower = attackRaw + (atkItemBonus[2] * strengthFactor) / 100;

			// Defense power of the target, scaled by item bonuses
			int defPower = (target.getDefense() * defItemBonus[7]) / 100 + (target.baseConstitution * defItemBonus[3]) / 100;

			// BP = damage bonus points (excess attack power)
			int bp = attackPower - defPower / 2;
			int halfBp = bp / 2;
			// Picks which damage formula applies. With defPower 70 this is 70*8/2/7 = 40, so an
			// attackPower below 40 takes the weak branch.
			int defRate = (defPower * 8) / 2 / 7; // threshold that selects the damage formula

			if (bp >= 0) { // Attacker overpowers defender
				if (attackPower < defRate) { // Weak attack: small random damage
					// Shifting right by 16 without sign keeps the value in 0..65535. It is never
					// negative, so the modulo results below are never negative either.
					int randVal = ScreenLayout.random.nextInt() >>> 16; // unsigned 16-bit random
					int denominator = 1;
					// The denominator stays at least 1, so the modulo cannot divide by zero. With
					// attackPower 40 it is 1 and the damage is 0. With attackPower 100 it is
					// 100/16-1 = 5, giving damage 0..4.
					if (attackPower / 16 - 1 > 0) {
						denominator = attackPower / 16 - 1;
					}
					baseDamage = randVal % denominator; // small random variance
				} else { // Strong attack: damage around half the BP
					int randVal = ScreenLayout.random.nextInt() >>> 16;
					int denominator = 1;
					// With halfBp 40 the denominator is 2. The spread term is 0 or 1, times a sign
					// of -1..1, plus 40 plus -1..1, so damage lands in 38..42.
					if (halfBp > 16) {
						denominator = halfBp / 16;
					}
					int sign = (ScreenLayout.random.nextInt() >>> 16) % 3 - 1; // random -1, 0, or 1
					baseDamage = randVal % denominator * sign + halfBp + (ScreenLayout.random.nextInt() >>> 16) % 3 - 1;
				}
			} else {
				baseDamage = 0;
			}

			// critical must already be set by rollCritical; attack() calls it before this method.
			if (critical) { // Double damage on critical hit
				baseDamage *= 2;
			}

			if (baseDamage >= 0) { // Negative damage counts as zero
				finalDamage = baseDamage;
			}

			// Points are reduced with no floor here, so they can go below zero.
			target.points -= finalDamage; // Apply damage
			System.out.println("\u653b\u64ca\u7e3d\u503c=" + attackPower + " \u9632\u79a6\u7e3d\u503c=" + defPower + " BP=" + halfBp + " \u50b7\u5bb3\u503c=" + finalDamage);
			break;

		case 1: // Skill-based effect (damage from skill data)
			int duration = 0;
			int resistRate = 0;
			SkillData spellInfo = new SkillData(skillId);
			if (spellInfo.duration > 0) { // Scaled by spell power and item bonuses
				// Item rates are percentages where 100 leaves a value unchanged. With duration 50,
				// spell power 20 and rate 100: 50*120*100/10000 = 60.
				duration = spellInfo.duration * (attacker.getSpellAttack() + 100) * atkItemBonus[11] / 10000;
				resistRate = target.getResist() * defItemBonus[12] / 100;
			} else if (spellInfo.duration < 0) { // Fixed value
				duration = spellInfo.duration;
				resistRate = 0;
			}
			int randomRange = spellInfo.range;
			int baseRandom = 0;
			if (randomRange != 0) {
				// Range 10 gives a roll of -10..10, read as a percent of the base value.
				baseRandom = (ScreenLayout.random.nextInt() >>> 16) % (randomRange * 2 + 1) - randomRange;
			}
			// With value 60 and roll -10: 60 + (-10*60)/100 = 54.
			baseRandom = duration + baseRandom * duration / 100;
			// With resistance 25: 54*75/100 = 40. A resistance of 100 or more gives zero or a
			// negative result.
			finalDamage = baseRandom * (100 - resistRate) / 100;
			// A target whose points are 0 is only affected when targetType is 3 or 4.
			if (spellInfo.targetType == 3 || spellInfo.targetType == 4 || target.points != 0) { // Alive check
				target.points -= finalDamage;
			}
			break;

		case 2: // Effect based on item data
			ItemData itemData = RPGMIDlet.instance.dataLoader.getItemData(skillId);
			if (itemData.width > 0) {
				// A positive width gives negative damage, so the target gains that many points.
				// Width 15 adds 15.
				finalDamage = itemData.width * -1;
			} else if (itemData.width < 0) {
				// With width -30, shield 20 and startX 10: 30 - 20*10/20 = 20.
				finalDamage = itemData.width * -1 - target.getDefense() * itemData.startX / 20;
			}
			int scaled = finalDamage * 20 / 20;
			// baseDamage is still 1 in this branch, so positive values are halved and others
			// divide by 1. For 20 this gives 10, or 20 on a critical.
			int critDamage = (critical ? 2 : 1) * scaled / (finalDamage > 0 ? 2 : baseDamage);
			finalDamage = ((ScreenLayout.random.nextInt() >>> 16) % 1 + 0) * critDamage / 100 + critDamage; // Random term
			target.points -= finalDamage;
			if (itemData.height != 0) { // Secondary stat change
				target.mp += itemData.height;
			}
			// With zero width, the value returned reports the negated height instead of the points
			// change.
			if (itemData.width == 0) {
				finalDamage = itemData.height * -1;
			}
			break;
		}

		return finalDamage;
	}
	
	// --- Utility: Removes expired states from an entry based on their stepG expiry chance ---
	private static void removeExpired(BattleUnit gameItem) {
		Vector instanceVec = gameItem.items;
		int itemCount = instanceVec.size();
		if (instanceVec == null || itemCount <= 0) {
			return;
		}
		for (int idx = 0; idx < itemCount; idx++) {
			GameState templateItem = (GameState)instanceVec.elementAt(idx);
			if (templateItem == null) continue;
			int expChance = (ScreenLayout.random.nextInt() >>> 16) % 100 + 1;
			// stepG is a percent chance against a roll of 1..100. A stepG of 100 always removes
			// the state, and 0 never does.
			if (expChance <= templateItem.stepG) { // State expires based on its chance
				instanceVec.removeElementAt(idx);
				// Stepping back keeps the loop on the element that shifted into the removed slot.
				idx--;
				itemCount--;
			}
		}
	}
	
	// --- Level-up processing: checks XP thresholds and applies stat gains ---
	public static void applyLevelGains(Hero hero, Vector gainMsgs) {
		if (hero.quests < hero.maxLevel) { // Only process below the upper limit
			String[] statNames = TextStrings.statBonusLabels();
			boolean leveledUp = false;
			try {
				// Each pass grants at most one level. The loop repeats only while a level was
				// gained, so surplus XP can chain several levels.
				do {
					// Check if enough XP to level up
					int[] levelData = HeroLoader.create().loadLevelStats(hero.level, hero.quests);
					if (levelData == null) {
						return;
					}
					// Surplus XP carries over. With 150 and a threshold of 100, 50 remains for the
					// next check.
					if (hero.experience >= levelData[0]) {
						hero.experience -= levelData[0];
						hero.quests++;

						// The hero's level-up header is added once per call, before the first
						// level's stat lines.
						if (leveledUp == false) {
							// Records where the first level-up message sits, unless a position is
							// already stored.
							if (BattleScreen.instance.levelUpIndex == 0) {
								BattleScreen.instance.levelUpIndex = gainMsgs.size();
							}
							gainMsgs.addElement(String.valueOf(new StringBuffer(String.valueOf(hero.portraitName)).append(TextStrings.levelUpText())));
						}

						// Load new level stats and apply gains
						levelData = HeroLoader.create().loadLevelStats(hero.level, hero.quests);
						hero.rankIndex = levelData[0];
						int prevDef = hero.baseMaxHp;
						hero.baseMaxHp = levelData[1];
						// Points are reset only after baseMaxHp is replaced, so the new base is
						// read.
						hero.points = hero.getMaxHp(0);
						int defDiff = hero.baseMaxHp - prevDef;
						if (defDiff != 0) {
							gainMsgs.addElement(String.valueOf(new StringBuffer(String.valueOf(statNames[0])).append(defDiff)));
						}
						prevDef = hero.baseMaxMp;
						hero.baseMaxMp = levelData[2];
						// mp is refreshed after baseMaxMp changes, for the same reason.
						hero.mp = hero.getMaxMp();
						defDiff = hero.baseMaxMp - prevDef;
						if (defDiff != 0) {
							gainMsgs.addElement(String.valueOf(new StringBuffer(String.valueOf(statNames[1])).append(defDiff)));
						}
						prevDef = hero.baseStrength;
						hero.baseStrength = levelData[3];
						defDiff = hero.baseStrength - prevDef;
						if (defDiff != 0) {
							gainMsgs.addElement(String.valueOf(new StringBuffer(String.valueOf(statNames[2])).append(defDiff)));
						}
						prevDef = hero.baseConstitution;
						hero.baseConstitution = levelData[4];
						defDiff = hero.baseConstitution - prevDef;
						if (defDiff != 0) {
							gainMsgs.addElement(String.valueOf(new StringBuffer(String.valueOf(statNames[3])).append(defDiff)));
						}
						prevDef = hero.baseAgility;
						hero.baseAgility = levelData[5];
						defDiff = hero.baseAgility - prevDef;
						if (defDiff != 0) {
							gainMsgs.addElement(String.valueOf(new StringBuffer(String.valueOf(statNames[4])).append(defDiff)));
						}
						prevDef = hero.baseWisdom;
						hero.baseWisdom = levelData[6];
						defDiff = hero.baseWisdom - prevDef;
						if (defDiff != 0) {
							gainMsgs.addElement(String.valueOf(new StringBuffer(String.valueOf(statNames[5])).append(defDiff)));
						}
						prevDef = hero.baseHit;
						hero.baseHit = levelData[7];
						defDiff = hero.baseHit - prevDef;
						if (defDiff != 0) {
							gainMsgs.addElement(String.valueOf(new StringBuffer(String.valueOf(statNames[6])).append(defDiff)));
						}
						prevDef = hero.baseDodge;
						hero.baseDodge = levelData[8];
						defDiff = hero.baseDodge - prevDef;
						if (defDiff != 0) {
							gainMsgs.addElement(String.valueOf(new StringBuffer(String.valueOf(statNames[7])).append(defDiff)));
						}
						prevDef = hero.baseSpellAttack;
						hero.baseSpellAttack = levelData[9];
						defDiff = hero.baseSpellAttack - prevDef;
						if (defDiff != 0) {
							gainMsgs.addElement(String.valueOf(new StringBuffer(String.valueOf(statNames[8])).append(defDiff)));
						}

						// Check if new skill should be learned at this level
						int[][] levelTable = hero.levelTable;
						if (levelTable != null) {
							for (int idx = 0; idx < levelTable.length; idx++) {
								// Each row holds a level, a skill to learn and a skill to drop. A
								// 0 in the last column drops nothing.
								if (levelTable[idx][0] == hero.quests) {
									if (levelTable[idx][2] != 0) { // Remove the skill being replaced
										hero.removeTag(String.valueOf(new SkillData(levelTable[idx][2]).skillId));
									}
									SkillData newSkill = new SkillData(levelTable[idx][1]);
									hero.addTag(String.valueOf(newSkill.skillId));
									gainMsgs.addElement(String.valueOf(new StringBuffer(String.valueOf(TextStrings.learnedText())).append(newSkill.name)));
								}
							}
						}
						leveledUp = true;
						continue;
					}
					leveledUp = false;
					continue;
				} while (leveledUp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// --- Hit roll: determines whether an attack connects based on stats and skill type ---
	private static boolean rollHit(Hero attacker, BattleUnit defender, int[] atkItemBonus, int[] defItemBonus, byte skillType) {
		int roll = (ScreenLayout.random.nextInt() >>> 16) % 100 + 1; // 1-100 random
		System.out.println(">\u547d\u4e2d\u843d\u9ede\uff1a" + roll);
		boolean hasFlagC = GameState.hasFlagC(defender.items); // when set, normal attacks always hit
		int hitThreshold = 0;

		switch (skillType) {
		case 0: // Normal attack: compare hit chance with roll
			if (!hasFlagC) {
				// With hit 90, dodge 20 and neutral rates the threshold is 70, a 70% chance. A
				// threshold of 0 or less always misses, and 100 or more always hits.
				hitThreshold = (attacker.getHit() * atkItemBonus[8]) / 100 - (defender.stats.getDodge() * defItemBonus[9]) / 100;
				System.out.println(">>\u547d\u4e2d\u6a5f\u7387\uff1a" + hitThreshold);
			} else {
				return true;
			}
			break;

		case 1: // Skill: always hits
			if (BattleScreen.instance.selectedSkill.duration >= 0 && hasFlagC) {
				return true;
			}
			return true;

		case 2: // Item effect: hit depends on whether the target's points are zero
			ItemData itemData = BattleScreen.instance.selectedItem;
			// Target type 3 or 4 only hits targets whose points are 0, and type 1 or 2 only
			// hits those with nonzero points. Any other type always hits.
			if (itemData.targetType == 3 || itemData.targetType == 4) {
				return defender.stats.points == 0;
			}
			if (itemData.targetType != 1 && itemData.targetType != 2) {
				return true;
			} else {
				return defender.stats.points != 0;
			}
		}

		if (roll <= hitThreshold) {
			return true;
		} else {
			return false;
		}
	}
	
	// --- Critical hit roll: checks for double damage based on the critical stat ---
	private static boolean rollCritical(Hero attacker, int[] atkItemBonus, byte skillType) {
		int roll = (ScreenLayout.random.nextInt() >>> 16) % 100 + 1;
		int critThreshold = 0;
		switch (skillType) {
		case 0: // Normal attack: the critical stat determines crit chance
			// With critical 15 and a neutral rate, 15% of rolls are critical.
			critThreshold = attacker.getCritical() * atkItemBonus[10] / 100;
			break;
		case 1: // Skills never crit
			critThreshold = 0;
			break;
		case 2: // Item effects never crit
			critThreshold = 0;
			break;
		}
		if (roll <= critThreshold) {
			return true;
		} else {
			return false;
		}
	}
	
	// --- Escape roll: calculates success chance for fleeing battle based on party/enemy agility ---
	public static boolean rollEscape(BattleUnit[] party, BattleUnit[] enemies) {
		int partyAgility = 0;
		for (int idx = 0; idx < party.length; idx++) {
			partyAgility += party[idx].stats.getAgility();
		}

		int enemyAgility = 0;
		for (int idx = 0; idx < enemies.length; idx++) {
			enemyAgility += enemies[idx].stats.getAgility();
		}

		// Both arrays must be non-empty; integer division by zero throws ArithmeticException.
		partyAgility /= party.length;
		enemyAgility /= enemies.length;

		int escapeRate = 50; // Base 50% escape chance
		// If either average is 0, the chance stays at 50%. With averages 30 and 60 it is 25%, and
		// a rate of 100 or more always escapes.
		if (partyAgility != 0 && enemyAgility != 0) {
			escapeRate = (escapeRate * partyAgility) / enemyAgility;
		}

		int roll = (ScreenLayout.random.nextInt() >>> 16) % 100 + 1;
		if (roll <= escapeRate) {
			return true;
		} else {
			return false;
		}
	}
		
	// --- Main attack routine: performs hit/miss, critical roll, and damage calculation ---
	public final void attack(BattleUnit attackerMenu, BattleUnit defenderMenu) {
		System.out.println(String.valueOf(new StringBuffer(String.valueOf(attackerMenu.stats.portraitName)).append("\u653b\u64ca ").append(defenderMenu.stats.portraitName)));
		// Results are cleared first, so a miss never reports values from the previous attack.
		hit = false;
		critical = false;
		damageDealt = 0;
		int[] atkItemBonuses = GameState.combinedRates(attackerMenu.items);
		int[] defItemBonuses = GameState.combinedRates(defenderMenu.items);
		// rank selects the attack type 0..2, and actionId is the skill or item id passed to
		// calcDamage.
		hit = rollHit(attackerMenu.stats, defenderMenu, atkItemBonuses, defItemBonuses, attackerMenu.rank);
		try {
			if (hit) {
				critical = rollCritical(attackerMenu.stats, atkItemBonuses, attackerMenu.rank);
				damageDealt = calcDamage(attackerMenu.stats, defenderMenu.stats, atkItemBonuses, defItemBonuses, attackerMenu.rank, attackerMenu.actionId);
			}
		} catch (Exception e) {
			System.err.println("second hit check err!!");
			e.printStackTrace();
		}
	}
	
	// --- Post-skill effect application: removes expired states and applies skill effects ---
	public final void applySkillStates(BattleUnit casterMenu, BattleUnit targetMenu) {
		stateResisted = false;
		int[] conditions;
		byte[] conditionLevels;
		int[] effects;
		byte[] effectLevels;
		
		// Type 0 always rolls expiry, type 1 only for positive skill durations, and type 2 never.
		switch (casterMenu.rank) { // Remove expired states depending on the effect type
		case 0:
			removeExpired(targetMenu);
			break;
		case 1:
			if (BattleScreen.instance.selectedSkill.duration > 0) {
				removeExpired(targetMenu);
			}
			break;
		}
		
		switch (casterMenu.rank) {
		case 0:
			EquipmentData weapon = casterMenu.stats.getEquipment(0); // Check equipment slot 0
			// An item in equipment slot 0 supplies the effects instead of the current skill.
			if (weapon != null) {
				conditions = weapon.eventIds;
				conditionLevels = weapon.eventFlags;
				effects = weapon.itemIds;
				effectLevels = weapon.itemProbs;
			} else {
				SkillData skillData = BattleScreen.instance.selectedSkill;
				conditions = skillData.requiredIds;
				conditionLevels = skillData.requiredLevels;
				effects = skillData.effectIds;
				effectLevels = skillData.effectLevels;
			}
			break;
		case 1:
			SkillData skillData = BattleScreen.instance.selectedSkill;
			conditions = skillData.requiredIds;
			conditionLevels = skillData.requiredLevels;
			effects = skillData.effectIds;
			effectLevels = skillData.effectLevels;
			break;
		case 2:
			ItemData itemData = BattleScreen.instance.selectedItem;
			conditions = itemData.itemIds;
			conditionLevels = itemData.itemCounts;
			effects = itemData.triggerIds;
			effectLevels = itemData.triggerFlags;
			break;
		default:
			return; // Unknown effect type
		}
		
		GameState.applyStates(targetMenu, conditions, conditionLevels, effects, effectLevels);
	}
}
