/*
 * Keeps item and equipment records read from "/text/" plus a decimal id, two inventory lists of
 * {id, count} slots, and a gold total. reserve and release pick a list from the first two digits
 * of the id: "11" goes to the first list and "12" to the second. Adding is capped at the record's
 * maxOwned and removing is floored at its minOwned. Either cap needs the record to load, so both
 * paths go through the caches.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.MIDletBridge;

public final class DataCache {

	/**
	 * Both caches are keyed by the decimal id string and filled on first lookup. Entries stay
	 * until cleared from outside, as GameScreen.openMenu does.
	 */
	public Hashtable itemCache = new Hashtable();
	public Hashtable equipmentCache = new Hashtable();

	/**
	 * Each element is an int[2] with the id at [0] and the count at [1]. slotsOne holds ids
	 * starting "11" and slotsTwo ids starting "12".
	 */
	public Vector slotsOne = new Vector();
	public Vector slotsTwo = new Vector();

	/**
	 * addGold and spendGold keep this between 0 and GameData.maxGold.
	 */
	public int gold = 0;

	/**
	 * Returns the cached record, or reads it from "/text/" plus the key and caches it. A missing
	 * resource or a read error returns null and caches nothing, so the next call tries the
	 * resource again. Once opened, the stream is closed in every case.
	 */
	private ItemData loadItemData(String key) {
		ItemData data = null;
		if (itemCache.containsKey(key)) {
			data = (ItemData) itemCache.get(key);
		} else {
			InputStream input = MIDletBridge.getResourceAsStream(getClass(), new StringBuffer("/text/").append(key).toString());
			if (input != null) {
				DataInputStream stream = new DataInputStream(input);
				try {
					data = new ItemData(stream);
					itemCache.put(key, data);
				} catch (IOException e) {
				} finally {
					try {
						stream.close();
					} catch (IOException e2) {
					}
				}
			}
		}
		return data;
	}

	/**
	 * Same lookup as loadItemData, but it builds EquipmentData and stores it in equipmentCache.
	 */
	private EquipmentData loadEquipmentData(String key) {
		EquipmentData data = null;
		if (equipmentCache.containsKey(key)) {
			data = (EquipmentData) equipmentCache.get(key);
		} else {
			InputStream input = MIDletBridge.getResourceAsStream(getClass(), new StringBuffer("/text/").append(key).toString());
			if (input != null) {
				DataInputStream stream = new DataInputStream(input);
				try {
					data = new EquipmentData(stream);
					equipmentCache.put(key, data);
				} catch (IOException e) {
				} finally {
					try {
						stream.close();
					} catch (IOException e2) {
					}
				}
			}
		}
		return data;
	}

	/**
	 * Adds up to amount to the id's count, capped at maxOwned, and returns how much was added; a
	 * zero or negative amount adds nothing. Example: count 7, maxOwned 9, amount 5 gives 12, which
	 * reaches 9, so only 2 is added and the count ends at 9.
	 */
	private int reserveOne(int id, int amount) {
		if (amount > 0) {
			// The resource for id must load, because its maxOwned limit is read before any slot is
			// touched.
			short exitLimit = loadItemData(String.valueOf(id)).maxOwned;
			int[] slot = findSlotOne(id);
			// A first reservation creates the slot with count 0 before the cap is applied.
			if (slot == null) {
				slot = new int[] { id, 0 };
				slotsOne.addElement(slot);
			}
			if (slot[1] + amount >= exitLimit) {
				amount = exitLimit - slot[1];
			}
			slot[1] += amount;
		} else {
			amount = 0;
		}
		return amount;
	}

	/**
	 * Mirror of reserveOne for slotsTwo, taking the cap from EquipmentData.maxOwned.
	 */
	private int reserveTwo(int id, int amount) {
		if (amount > 0) {
			short exitLimit = loadEquipmentData(String.valueOf(id)).maxOwned;
			int[] slot = findSlotTwo(id);
			if (slot == null) {
				slot = new int[] { id, 0 };
				slotsTwo.addElement(slot);
			}
			if (slot[1] + amount >= exitLimit) {
				amount = exitLimit - slot[1];
			}
			slot[1] += amount;
		} else {
			amount = 0;
		}
		return amount;
	}

	/**
	 * Picks the list from the first two decimal digits: 1103 goes to reserveOne and 1205 to
	 * reserveTwo, and any other prefix returns 0 with nothing changed. A one-character id such as
	 * 7 makes substring throw StringIndexOutOfBoundsException.
	 */
	public final int reserve(int id, int amount) {
		int result = 0;
		if (amount > 0) {
			String prefix = String.valueOf(id).substring(0, 2);
			if (prefix.equals("11")) {
				result = reserveOne(id, amount);
			} else if (prefix.equals("12")) {
				result = reserveTwo(id, amount);
			}
		}
		return result;
	}

	/**
	 * Like reserve, but picks the list from the record's runtime type instead of the id digits;
	 * any other object returns 0.
	 */
	public final int reserveFor(Object obj, int amount) {
		if (amount > 0) {
			if (obj instanceof ItemData) {
				return reserveOne(((ItemData) obj).itemId, amount);
			} else if (obj instanceof EquipmentData) {
				return reserveTwo(((EquipmentData) obj).id, amount);
			}
		}
		return 0;
	}

	public final ItemData getItemData(int id) {
		return loadItemData(String.valueOf(id));
	}

	public final EquipmentData getEquipmentData(int id) {
		return loadEquipmentData(String.valueOf(id));
	}

	/**
	 * Negative amounts are ignored, and a sum above GameData.maxGold ends exactly at maxGold.
	 */
	public final void addGold(int amount) {
		if (amount >= 0) {
			gold += amount;
			if (gold > GameData.maxGold) {
				gold = GameData.maxGold;
			}
		}
	}

	/**
	 * Searches slotsOne first, then slotsTwo. The array returned is the live slot, so writing its
	 * [1] changes the stored count.
	 */
	public final int[] findSlot(int id) {
		int[] slot = findSlotOne(id);
		return (slot == null) ? findSlotTwo(id) : slot;
	}

	/**
	 * Same prefix dispatch and one-character limit as reserve, sending to releaseOne or
	 * releaseTwo.
	 */
	public final int release(int id, int amount) {
		int result = 0;
		if (amount > 0) {
			String prefix = String.valueOf(id).substring(0, 2);
			if (prefix.equals("11")) {
				result = releaseOne(id, amount);
			} else if (prefix.equals("12")) {
				result = releaseTwo(id, amount);
			}
		}
		return result;
	}

	/**
	 * Negative amounts are ignored; spending 50 from 30 leaves 0, not -20.
	 */
	public final void spendGold(int amount) {
		if (amount >= 0) {
			gold -= amount;
			if (gold < 0) {
				gold = 0;
			}
		}
	}

	/**
	 * Linear scan that returns the first slot whose [0] equals id, or null.
	 */
	public final int[] findSlotOne(int id) {
		int[] result = null;
		for (int i = 0; i < slotsOne.size(); i++) {
			int[] entry = (int[]) slotsOne.elementAt(i);
			if (entry[0] == id) {
				result = entry;
				break;
			}
		}
		return result;
	}

	/**
	 * Lowers the total but not below minOwned and returns what was removed, e.g. total 10, floor 2,
	 * amount 12 gives 8. An unknown id returns 0.
	 */
	public final int releaseOne(int id, int amount) {
		int[] slot = findSlotOne(id);
		if (slot != null) {
			ItemData data = loadItemData(String.valueOf(id));
			short exitLimit = data.minOwned;
			if (slot[1] - amount <= exitLimit) {
				amount = slot[1] - exitLimit;
			}
			slot[1] -= amount;
			// A count at or below 0 after the floor removes the slot, so findSlotOne then returns
			// null for this id.
			if (slot[1] <= 0) {
				slotsOne.removeElement(slot);
			}
		} else {
			amount = 0;
		}
		return amount;
	}

	public final int[] findSlotTwo(int id) {
		int[] result = null;
		for (int i = 0; i < slotsTwo.size(); i++) {
			int[] entry = (int[]) slotsTwo.elementAt(i);
			if (entry[0] == id) {
				result = entry;
				break;
			}
		}
		return result;
	}

	/**
	 * Same as releaseOne but over slotsTwo, with the floor taken from EquipmentData.minOwned.
	 */
	public final int releaseTwo(int id, int amount) {
		int[] slot = findSlotTwo(id);
		if (slot != null) {
			EquipmentData header = loadEquipmentData(String.valueOf(id));
			short exitLimit = header.minOwned;
			if (slot[1] - amount <= exitLimit) {
				amount = slot[1] - exitLimit;
			}
			slot[1] -= amount;
			if (slot[1] <= 0) {
				slotsTwo.removeElement(slot);
			}
		} else {
			amount = 0;
		}
		return amount;
	}
}
