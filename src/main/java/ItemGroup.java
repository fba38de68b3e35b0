import java.util.Vector;

/**
 * One task of the computer opponent: its type, the map cell it aims at, an amount and its share of
 * the money. results starts empty and is never null after construction.
 */
public class ItemGroup {
    public int type;
    public int cellX;
    public int cellY;
    public Vector results;
    public int amount;
    public int share;

    public ItemGroup(int type, int cellX, int cellY, int amount, int share) {
        this.type = type;
        this.cellX = cellX;
        this.cellY = cellY;
        this.amount = amount;
        this.share = share;
        this.results = new Vector();
    }
}
