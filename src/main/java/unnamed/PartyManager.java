package unnamed;

import java.util.Vector;

public final class PartyManager {
    /**
     * recruitById adds its offset to this value, so offset 5 loads hero 1001005.
     */
    private int baseHeroId = 1001000;
    public Vector items = new Vector();
    public Vector activeItems = new Vector();

    // checks if any Hero in this vector has .id == targetId
    private static boolean containsId(Vector vec, int targetId) {
        boolean found = false;
        for (int i = 0; i < vec.size(); i++) {
            Hero a = (Hero) vec.elementAt(i);
            if (a.id == targetId) {
                found = true;
                break;
            }
        }
        return found;
    }

    // find a Hero in items by its id, or null if not present
    public final Hero findById(int id) {
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Hero a = (Hero) items.elementAt(i);
                if (a.id == id) {
                    return a;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    // rebuild activeItems from those in items marked active
    public final void refreshActive() {
        activeItems.removeAllElements();
        // This rebuild doesn't apply the limit of three. It copies every item marked active.
        for (int i = 0; i < items.size(); i++) {
            Hero a = (Hero) items.elementAt(i);
            if (a.active) {
                activeItems.addElement(a);
            }
        }
    }

    // try to add the Hero with the given id into activeItems
    public final void addActiveById(int id) {
        // The active party holds at most three members. The containsId check below keeps an id
        // from being added twice.
        if (activeItems.size() == 3) return;
        for (int i = 0; i < items.size(); i++) {
            Hero a = (Hero) items.elementAt(i);
            if (a.id == id && !containsId(activeItems, id)) {
                a.active = true;
                activeItems.addElement(a);
            }
        }
    }

    // mark as inactive & remove from activeItems by id
    public final void removeActiveById(int id) {
        if (activeItems.size() == 0) return;
        // Iterating backwards keeps removeElementAt from skipping the element that shifts into
        // index i.
        for (int i = activeItems.size() - 1; i >= 0; i--) {
            Hero a = (Hero) activeItems.elementAt(i);
            if (a.id == id) {
                a.active = false;
                activeItems.removeElementAt(i);
            }
        }
    }

    public final void recruitById(int offset) {
        int fullId = baseHeroId + offset;
        // The roster holds at most eight heroes and no duplicate ids. A null from loadHero leaves
        // the roster unchanged.
        if (!containsId(items, fullId) && items.size() != 8) {
            Hero a2 = HeroLoader.create().loadHero(fullId);
            if (a2 != null) {
                items.addElement(a2);
            }
        }
    }
}
