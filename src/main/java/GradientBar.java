import javax.microedition.lcdui.Graphics;

/**
 * A gradient-filled rectangle. Usually shows some sort of progress.
  */
public final class GradientBar extends Sprite {

    public int color1;

    public int color2;

    /** Direction of the gradient. */
    public byte direction = 1;

    public byte percent;

    public boolean showProgress = false;

    /**
     * Creats an filled rectangle with the specified gradient
     * @param x x origin coordinate.
     * @param y y origin coordinate.
     * @param w element's width.
     * @param h element's height.
     * @param c1 first color of the gradient.
     */
    public GradientBar(short x, short y, short w, short h, int c1) {
        // Rect takes right and bottom edges, so x + w and y + h are passed.
        super(new Rect(x, y, w + x, h + y));
        color1 = c1;
        color2 = (-1);
        depth = 4;
    }

    /**
     * Sets the rectangle's properties.
     * @param x x origin coordinate.
     * @param y y origin coordinate.
     * @param w element's width.
     * @param h element's height.
     * @param c1 first color of the gradient.
     */
    public final void setGeometry(short x, short y, short w, short h, int c1) {
        // The geometry changes without any repaint being requested, so the caller must request
        // one.
        super.bounds = new Rect(x, y, w + x, h + y);
        color1 = c1;
        color2 = -1;
    }

    /**
     * Sets a single color.
     * @param value color in form A8R8G8B8.
     */
    public final void setColor(int value) {
        color1 = value;
        color2 = (-1);
        requestRepaint(ON_TOP);
    }

    /** @see Sprite#handleEvent(byte) */
    public final void handleEvent(byte event) {
    }

    /** @see Sprite#draw(Graphics, Rect) */
    public final void draw(Graphics g, Rect clip) {
        if (!active) {
            return;
        }
        if (clip == null) {
            g.setClip(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight());
        } else {
            g.setClip(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight());
            g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
        }
        // The colour -1 (all bits set) draws black diagonal hatching, one line every 2 px at a 45
        // degree slope matching the height.
        if (0xffffffff == color1) {
            g.setColor(0x00000000);
            int step = super.bounds.getHeight();
            for (int x = super.bounds.left - step; x < super.bounds.right; x += 2) {
                g.drawLine(x, super.bounds.top, x + step, super.bounds.bottom);
            }
        } else if (color2 == (-1)) {
            g.setColor(color1);
            // A set top (alpha) bit picks rounded corners of radius 10 instead of a plain fill.
            if ((color1 & 0x80000000) != 0) {
                g.fillRoundRect(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight(), 10, 10);
            } else {
                g.fillRect(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight());
            }
        } else if (showProgress) {
            if (direction == 1) {
                g.setColor(color1);
                // percent 40 with height 50 fills the top 20 px with color1 and the other 30 px
                // with color2.
                g.fillRect(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight() * percent / 100);
                g.setColor(color2);
                g.fillRect(super.bounds.left, super.bounds.top + (super.bounds.getHeight() * percent / 100), super.bounds.getWidth(), super.bounds.getHeight() - (super.bounds.getHeight() * percent / 100));
            } else {
                g.setColor(color1);
                g.fillRect(super.bounds.left, super.bounds.top, super.bounds.getWidth() * percent / 100, super.bounds.getHeight());
                g.setColor(color2);
                g.fillRect(super.bounds.left + (super.bounds.getWidth() * percent / 100), super.bounds.top, super.bounds.getWidth() - (super.bounds.getWidth() * percent / 100), super.bounds.getHeight());
            }
        } else if (direction == 1) {
            // The unsigned shift reads alpha as 0 to 255, so alpha values at 0x80 and above blend
            // correctly with those below.
            int dA = (color2 >>> 24) - (color1 >>> 24);
            int dR = ((color2 >> 16) & 255) - ((color1 >> 16) & 255);
            int dG = ((color2 >> 8) & 255) - ((color1 >> 8) & 255);
            int dB = (color2 & 255) - (color1 & 255);
            int h = super.bounds.getHeight();
            for (int y = 0; y < h; y++) {
                // Each channel is scaled linearly down the rows. With h 10 and dR 100, row 5 is 50
                // above color1's red.
                g.setColor(((color1 >>> 24) + ((dA * y) / h) << 24) | (((color1 >> 16) & 255) + ((dR * y) / h) << 16) | (((color1 >> 8) & 255) + ((dG * y) / h) << 8) | ((color1 & 255) + ((dB * y) / h)));
                g.drawLine(super.bounds.left, super.bounds.top + y, super.bounds.right, super.bounds.top + y);
            }
        }
    }

    /** Debugging information */
    public final String toString() {
        return "adr: " + hashCode() + "; type: " + getClass() + "; color1: " + color1 + "; color2: " + color2 + "; direction: " + direction + "; bounds: " + bounds;
    }
}
