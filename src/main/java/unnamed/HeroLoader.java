/*
 * Builds a Hero from two binary resources. First it reads the per-hero record under /text/Hero/
 * field by field with a DataInputStream. Then it reads a fixed-size stats record under /text/Lv/,
 * chosen by the value read into quests. If either read fails, loadHero returns null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.microemu.MIDletBridge;

public final class HeroLoader {
	/**
	 * Holds the open hero resource only while loadHero reads it, and is reset to null after
	 * closing.
	 */
	public DataInputStream stream;

	public static HeroLoader create() {
		return new HeroLoader();
	}

	public final Hero loadHero(int id) {
		Vector vector = new Vector();
		Hero hero = new Hero();
		try {
			// The reads below must follow the resource layout exactly; the readUTF calls with no
			// assignment skip strings whose values are dropped.
			stream = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), new StringBuffer().append("/text/Hero/").append(id).toString()));
			hero.name = stream.readUTF();
			stream.readUTF();
			hero.faceKey = (stream.readUTF());
			hero.description = (stream.readUTF());

			hero.skillName = (stream.readUTF());

			hero.weaponName = (stream.readUTF());
			hero.armorName = (stream.readUTF());
			hero.itemEffectImage = (stream.readUTF());
			hero.helmetName = (stream.readUTF());
			stream.readUTF();
			hero.level = id;
			hero.id = id;

			hero.portraitName = (stream.readUTF());
			hero.maxLevel = stream.readInt();
			hero.quests = stream.readInt();
			hero.baseAttack = stream.readInt();
			hero.baseDefense = stream.readInt();
			hero.baseResist = stream.readInt();
			hero.baseCritical = stream.readInt();
			hero.experience = stream.readInt();
			hero.attackSkillId = stream.readInt();
			// Counts are signed bytes, so a count above 127 reads as negative and its loop does
			// not run. Equipment codes of zero or less leave that slot unset.
			byte equipmentCount = stream.readByte();
			for (int i = 0; i < equipmentCount; i++) {
				int codeId = stream.readInt();
				if (codeId > 0) {
					hero.setEquipment(i, codeId);
				}
			}

			byte tagCount = stream.readByte();
			for (int k = 0; k < tagCount; k++) {
				vector.addElement(stream.readUTF());
			}

			hero.tags = vector;
			byte levelCount = stream.readByte();
			hero.levelTable = new int[levelCount][3];
			for (int l = 0; l < levelCount; l++) {
				hero.levelTable[l][0] = stream.readInt();
				hero.levelTable[l][1] = stream.readInt();
				hero.levelTable[l][2] = stream.readInt();
			}

			hero.battleLayout = new int[6];
			for (int i1 = 0; i1 < hero.battleLayout.length; i1++) {
				hero.battleLayout[i1] = stream.readInt();
			}
			stream.close();
			stream = null;
		} catch (Exception exception) {
			return null;
		}

		// quests serves as the level here; for example, 3 makes loadLevelStats skip 80 bytes to
		// reach the third record.
		int stats[] = loadLevelStats(id, hero.quests);

		if (stats == null) {
			hero = null;
		} else {
			hero.rankIndex = stats[0];

			hero.baseMaxHp = stats[1];
			// points and mp start full, equal to the base maxima.
			hero.points = stats[1];

			hero.baseMaxMp = stats[2];
			hero.mp = stats[2];

			hero.baseStrength = stats[3];

			hero.baseConstitution = stats[4];

			hero.baseAgility = stats[5];
			hero.baseWisdom = stats[6];
			hero.baseHit = stats[7];
			hero.baseDodge = stats[8];
			hero.baseSpellAttack = stats[9];

		}
		return hero;
	}

	public final int[] loadLevelStats(int id, int level) {
		int levelStats[];
		try {
			DataInputStream input = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), new StringBuffer().append("/text/Lv/").append(id).toString()));

			// each level record holds 10 ints (40 bytes)
			input.skipBytes((level - 1) * 40);

			levelStats = new int[10];

			for (int j = 0; j < levelStats.length; j++) {
				levelStats[j] = input.readInt();
			}

			input.close();
		} catch (IOException exception) {
			return null;
		}

		return levelStats;
	}
}
