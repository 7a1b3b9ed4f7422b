/*
 * A list row sprite that draws a background image and, when enabled, uppercase left and right text
 * looked up from game data, with a stack of up to two saved value sets. setValues, setEnabled and
 * a successful popState each request a repaint. draw clips to the row's bounds before painting.
 */
import javax.microedition.lcdui.Graphics;

public final class ListItem extends Sprite {

	public int leftValue;
	public int rightValue;
	public int centerValue;
	public byte leftStyle;
	public byte rightStyle;
	public byte centerStyle;
	
	public byte font;
	
	/**
	 * Each snapshot holds six ints in this order: left value, left style, center value, center
	 * style, right value, right style.
	 */
	private int[][] history;
	private int historyCount;
	
	public boolean enabled = true;
	
	public ListItem(short x, short y, short wi, short h, byte font) {
		super(new Rect(x, y, x + wi, y + h));
		this.font = font;
		depth = 0;
	}
	
	public final void setValues(int leftValue, byte leftStyle, int centerValue, byte centerStyle, int rightValue, byte rightStyle) {
		this.leftValue = leftValue;
		this.leftStyle = leftStyle;
		this.centerValue = centerValue;
		this.centerStyle = centerStyle;
		this.rightValue = rightValue;
		this.rightStyle = rightStyle;
		this.requestRepaint(ON_TOP);

	}
	
	public final void pushState() {
		if(history == null) {
			history = new int[2][];
			historyCount = 0;
		}
		
		// Pushes beyond two are silently dropped; for example, three pushes and then one pop
		// restore the second snapshot.
		if(historyCount >= 2) return;
				
		history[historyCount] = new int[6];
		
		history[historyCount][0] = leftValue;
		history[historyCount][1] = leftStyle;
		history[historyCount][2] = centerValue;
		history[historyCount][3] = centerStyle;
		history[historyCount][4] = rightValue;
		history[historyCount][5] = rightStyle;
		
		historyCount++;
	}
	
	public final void popState() {
		// Popping an empty stack changes nothing and requests no repaint.
		if(history == null || (historyCount-1 < 0)) {
			return;
		}
		
		historyCount--;
		
		leftValue = history[historyCount][0];
		leftStyle = (byte) history[historyCount][1];
		centerValue = history[historyCount][2];
		centerStyle = (byte) history[historyCount][3];
		rightValue = history[historyCount][4];
		rightStyle = (byte) history[historyCount][5];
		
		// Clearing the slot lets the next pushState allocate a fresh snapshot there.
		history[historyCount] = null;		
		
		this.requestRepaint(ON_TOP);
	}

	public final void handleEvent(byte evt) {
		this.requestRepaint(ON_TOP);
	}

	public final void draw(Graphics g, Rect paintRect) {
		// With a null paintRect the whole row is repainted; otherwise the clip becomes the
		// intersection of the bounds and paintRect.
		if (paintRect == null) {
			g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
		} else {
			g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
			g.clipRect(paintRect.left, paintRect.top, paintRect.getWidth(), paintRect.getHeight());
		}
		
		g.drawImage(GameData.images[10], this.bounds.left, this.bounds.bottom, Graphics.LEFT | Graphics.BOTTOM);
		
		// The background is drawn before this check, so a disabled row shows only the background.
		if(enabled == false) return;
		
		// A negative value means no text on that side.
		if(leftValue >= 0) {
			BitmapFont.drawText(new String(GameData.getBytes(leftValue)).toUpperCase().getBytes(), this.bounds.left + 4, this.bounds.top + 2, g, font);
			g.drawImage(GameData.images[9], (this.bounds.getWidth() - GameData.images[9].getWidth()) / 2, this.bounds.bottom, Graphics.LEFT | Graphics.BOTTOM);
		}
		
		if(rightValue >= 0) {
			byte[] text = new String(GameData.getBytes(rightValue)).toUpperCase().getBytes();
			// The text is right-aligned 4 pixels inside the right edge; for example, right 200 and
			// text width 30 give x 166.
			BitmapFont.drawText(text, this.bounds.right - 4 - BitmapFont.textWidth(text, font), this.bounds.top + 2, g, font);
		}
		
		
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.requestRepaint(ON_TOP);
	}

	public final String toString() {
		return new StringBuffer().append("adr: ").append(this.hashCode()).append("; type: ").append(this.getClass()).append("; bounds: ").append(this.bounds).toString();
	}

}
