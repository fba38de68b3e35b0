import java.util.Vector;

/**
 * Holder for a positioned rectangle of one kind. items starts empty and is never null after
 * construction.
 */
public class ItemGroup {
    public int posX;
    public int posY;
    public int kind;
    public Vector items;
    public int width;
    public int height;

    public ItemGroup(int x, int y, int kind, int width, int height) {
        this.posX = x;
        this.posY = y;
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.items = new Vector();
    }
}
