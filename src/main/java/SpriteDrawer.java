/*
 * Draws images onto one fixed Graphics target through a throwaway Sprite, placed by the image's
 * bottom-left corner and mirrored horizontally on request.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class SpriteDrawer {
    private Graphics m_dstGraphics;

    public SpriteDrawer(Graphics dstGraphics) {
        this.m_dstGraphics = dstGraphics;
    }

    /**
     * anchor is not used, and a new Sprite is built on every call.
     */
    public void drawSprite(Image image, int posX, int posY, int anchor, int flags) {
        Sprite sprite = new Sprite(image);
        // The reference pixel is the bottom-left corner, so posX and posY give where that corner
        // lands.
        sprite.defineReferencePixel(0, image.getHeight());
        sprite.setRefPixelPosition(posX, posY);
        // 8192: horizontal flip
        if( flags == 8192){
            sprite.setTransform(Sprite.TRANS_MIRROR);
        }
        sprite.paint(this.m_dstGraphics);
    }
}
