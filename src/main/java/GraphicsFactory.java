/*
 * Small factory: createImage ignores mode and returns a plain mutable image, and createDrawer
 * wraps a Graphics in a SpriteDrawer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsFactory {

    public static Image createImage(int width, int height, int mode) {
        return Image.createImage(width, height);
    }

    public static SpriteDrawer createDrawer(Graphics g) {
        return new SpriteDrawer(g);
    }
}
