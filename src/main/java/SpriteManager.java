import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Updates and draws its sprites in the order they were added.
 */
public final class SpriteManager {

    public Vector sprites = new Vector();

    public final void add(Sprite sprite) {
        sprites.addElement(sprite);
    }

    public final void update() {
        for (int i = 0; i < sprites.size(); i++)
            ((Sprite) sprites.elementAt(i)).update();
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < sprites.size(); i++)
            ((Sprite) sprites.elementAt(i)).draw(g);
    }

}
