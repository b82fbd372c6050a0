import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the moving pieces: position and velocity, an animation over frameCount frames, and the
 * area it moves in. update returns 1 when a subclass has finished, otherwise 0.
 */
public abstract class Sprite {

    public int x, y, velX, velY, width;
    public int frame, frameCount, frameStep, stepX, stepY;
    public int repeatCount, style, edgeMode;
    public int areaX, areaY, areaWidth, areaHeight;
    public int screenWidth, screenHeight;
    public boolean hidden, active;
    public Image[] frames;

    public Sprite() {
    }

    /**
     * width is the part of the frame, centred, that counts in collidesWith.
     */
    public Sprite(int frame, int stepX, int stepY, int style, int x, int y, int velX, int velY,
            int width, int screenWidth, int screenHeight, int edgeMode) {
        this.frame = frame;
        this.stepX = stepX;
        this.stepY = stepY;
        this.style = style;
        this.x = x;
        this.y = y;
        this.velX = velX;
        this.velY = velY;
        this.width = width;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.edgeMode = edgeMode;
        areaWidth = screenWidth;
        areaHeight = screenHeight;
    }

    public abstract int update();

    public final void moveTo(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public final void setVelocity(int dx, int dy) {
        velX = dx;
        velY = dy;
    }

    public final void setFrames(Image[] images) {
        frames = images;
        frameCount = images == null ? 0 : images.length;
    }

    public final void nextFrame() {
        frame += frameStep;
        if (frame >= frameCount)
            frame = 0;
    }

    /**
     * Both boxes are width wide, centred on the current frame, and as high as it.
     */
    public final boolean collidesWith(Sprite other) {
        Image a = frames[frame], b = other.frames[other.frame];
        int left = x + (a.getWidth() - width) / 2;
        int otherLeft = other.x + (b.getWidth() - other.width) / 2;
        return left < otherLeft + other.width && otherLeft < left + width
                && y < other.y + b.getHeight() && other.y < y + a.getHeight();
    }

    public void draw(Graphics g) {
        if (!hidden && frames != null && frames[frame] != null)
            g.drawImage(frames[frame], x, y, Graphics.LEFT | Graphics.TOP);
    }

}
