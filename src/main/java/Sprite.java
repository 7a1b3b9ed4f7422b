import javax.microedition.lcdui.Graphics;

/**
 * Base class for drawable objects that are managed by {@link GameView}.
 */
public abstract class Sprite {
	public static final byte ALWAYS_PAINT = (byte) 70;
	public static final byte ON_TOP = (byte) 30;

	/** Screen bounds for the sprite. */
	public Rect bounds;

	public boolean active;

	public boolean dirty;

	/** Layer reference inside {@link GameView}. */
	public byte layer;

	public byte spriteId;

	public byte animation;

	public byte depth;
	public boolean clipEnabled;

	public Sprite(Rect r) {
		if (r != null) {
			bounds = new Rect(r);
		} else {
			bounds = null;
		}
		active = true;
		dirty = true;
	}

	public void setPosition(int x, int y) {
		requestRepaint(Sprite.ON_TOP);
		bounds.move(x, y);
		dirty = true;
		requestRepaint(layer);
	}

	public final void center() {
		requestRepaint(Sprite.ON_TOP);
		int w, h;

		w = bounds.getWidth();
		h = bounds.getHeight();
		// On a 240x304 screen, a sprite 100 wide and 50 high lands at (70, 127).
		int x = (240 - w) >> 1;
		int y = (304 - h) >> 1;
		bounds.setPosition(x, y);

		dirty = true;
		requestRepaint(layer);
	}

	public final void setRegion(Rect rr, boolean offset) {
		requestRepaint(Sprite.ON_TOP);

		bounds.centerHorizontally(rr, offset);

		dirty = true;
		requestRepaint(layer);
	}

	public final void setRegionAligned(Rect rr, boolean offset) {
		requestRepaint(Sprite.ON_TOP);
		bounds.centerVertically(rr, offset);
		dirty = true;
		requestRepaint(layer);
	}

	public abstract void handleEvent(byte action);

	/**
	 * Thes generic drawing method. Called when a drawing event occurs.
	 * 
	 * @param g
	 *                       the graphics context of the event
	 * @param clip
	 *                       the clip area provided for paining
	 */
	public abstract void draw(Graphics g, Rect clip);

	/**
	 * Activates/deactivates an element. Deactivated elements should not be
	 * drawn.
	 * 
	 * @param b
	 *                       <code>true</code> or <code>false</code>
	 */
	public final void setActive(boolean b) {
		if (b) {
			if (!active) {
				dirty = true;
				GameView.dirty = true;
				active = true;
			}
		} else {
			if (active) {
				requestRepaint(Sprite.ON_TOP);
				active = false;
			}
		}
	}

	/**
	 * Marks the sprite dirty and registers its bounds as a dirty rectangle,
	 * if they are on screen and, when clipping is enabled, inside the clip
	 * region.
	 */
	public final void requestRepaint(byte layerId) {
		// Off-screen bounds, or bounds outside clipRegion when clipping is on, are neither marked
		// dirty nor recorded.
		if (!bounds.overlaps(0, 0, 240, 304)
				|| (clipEnabled && !bounds.intersects(GameView.clipRegion))) {
			return;
		}
		dirty = true;
		{
			// A copy is passed because addDirtyRect may keep using or replace the rectangle.
			Rect r = new Rect(bounds);

			GameView.addDirtyRect(r, (short) animation, (short) layerId);
		}
	}

	public final void setSlot(int spriteId, int animationId) {
		this.spriteId = (byte) spriteId;
		this.animation = (byte) animationId;
		// Assigning a slot registers a repaint, so any sprite placed into a pool is painted.
		requestRepaint(ON_TOP);
	}
}
