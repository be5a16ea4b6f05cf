/*
 * Holds one item record copied out of parallel static tables indexed by item id, plus its own
 * quantity. Every table must be filled before any item is built, each at least as long as
 * typeTable. The static checks classify an item by category alone: 1 to 4 count as equippable and
 * 0 as no category.
 */
package unnamed;

public final class ItemData {
    public short itemId;
    public short category;
    public String name;
    public short price;
    public String description;
    public short iconIndex;
    public short attack;
    public short defense;
    public short agility;
    public short intelligence;
    public short hitRate;
    public short evasion;
    public short duration;
    public short cost;
    public short quantity;
    /**
     * Parallel tables: the entry at an item's id in each table supplies that item's matching
     * field.
     */
    public static short[] typeTable;
    public static String[] nameTable;
    public static short[] priceTable;
    public static String[] descriptionTable;
    public static short[] attackTable;
    public static short[] defenseTable;
    public static short[] agilityTable;
    public static short[] intelligenceTable;
    public static short[] hitRateTable;
    public static short[] evasionTable;
    public static short[] durationTable;
    public static short[] costTable;
    public static short[] iconTable;
    public static short itemCount;

    public static boolean isEquippable(ItemData item) {
        switch(item.category) {
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
        }
        return false;
    }

    public static boolean isNoCategory(ItemData item) {
        switch(item.category) {
            case 0:
                return true;
        }
        return false;
    }

    /**
     * An id outside typeTable's range is logged, and the item keeps default fields (0 and null)
     * instead of throwing; only typeTable's length bounds the check. amount is cast to short, so
     * 40000 would wrap to -25536.
     */
    public ItemData(int id, int amount) {
        if (id < 0 || id >= typeTable.length) {
            GameUtils.logError("item not found. id = " + id, new IllegalArgumentException());
        } else {
            this.itemId = (short)id;
            this.category = typeTable[id];
            this.name = nameTable[id];
            this.price = priceTable[id];
            this.description = descriptionTable[id];
            this.attack = attackTable[id];
            this.defense = defenseTable[id];
            this.agility = agilityTable[id];
            this.intelligence = intelligenceTable[id];
            this.hitRate = hitRateTable[id];
            this.evasion = evasionTable[id];
            this.duration = durationTable[id];
            this.cost = costTable[id];
            this.iconIndex = iconTable[id];
            this.quantity = (short)amount;
        }
    }
}
