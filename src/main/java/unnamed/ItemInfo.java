package unnamed;

public final class ItemInfo {
    public String name;
    public int price;
    public int minLevel;
    public int maxLevel;
    public int[] tagIds;

    /**
     * The tags array is stored as given, and no order between minLevel and maxLevel is enforced.
     */
    public ItemInfo(String n, int p, int minLv, int maxLv, int[] tags) {
        name     = n;
        price    = p;
        minLevel = minLv;
        maxLevel = maxLv;
        tagIds   = tags;
    }
}
