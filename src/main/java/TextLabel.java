/*
 * Draws a block of byte text in a bitmap font inside a sprite's bounds, wrapped into lines and
 * aligned left, centre, right or justified. setText is the hub: it applies any pending static
 * search-and-replace, wraps the text, trims the bounds to whole lines and registers scroll
 * listeners only when the text overflows. handleEvent moves scrollOffset one line at a time, and
 * draw renders just the lines that can be visible, offset by scrollOffset.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Sprite {

    /**
     * A resourceId of -1 leaves text null, so draw paints nothing until setResource or setText
     * supplies bytes.
     */
    public TextLabel(short x, short y, short width,
            short height, int resourceId, byte font, byte alignment, byte layer) {
        super(new Rect(x, y, x + width, y + height));

        this.font = font;
        this.resourceId = resourceId;
        this.alignment = alignment;


        if (resourceId != -1) {
            setResource(resourceId);
        }
        
        this.layer = layer;
        this.depth = 5;
     }

    /**
     * Reconfigures an existing label the same way the constructor does, replacing the bounds
     * rather than adjusting them.
     */
    public final void setLayout(short x, short y, short width,
            short height, int resourceId, byte font, byte alignment, byte layer) {
        bounds = new Rect(x, y, x + width, y + height);

        this.font = font;
        this.resourceId = resourceId;
        this.alignment = alignment;


        if (resourceId != -1) {
            setResource(resourceId);
        }
        
        this.layer = layer;
        this.depth = 5;
    
    }
    
    /**
     * An id of -1 gives empty text instead of a lookup.
     */
    public final void setResource(int id) {
        resourceId = id;

        if (resourceId == -1) {
            setText(new byte[0]);

            return;
        }
        
        setText(GameData.getBytes(id));
    }

    public final void setText(byte[] bytes) {
        overflowing = false;
        scrolling = false;

        // The search and replacement bytes are static and are cleared after one use, so they apply
        // only to whichever label next sets its text.
        if (pendingSearch != null && pendingReplace != null) {
            byte[] newText = replaceBytes(bytes, pendingSearch, pendingReplace);

            if (newText != null) {
                bytes = newText;
            }

            pendingSearch = null;
            pendingReplace = null;
        }

        text = bytes;
        // lineStarts holds one more entry than there are lines, so line i spans lineStarts[i] up
        // to lineStarts[i + 1].
        lineStarts = BitmapFont.wrapLines(bytes, bounds.getWidth(), font);
        scrollOffset = 0;

        // Listeners are dropped first so a label whose new text fits no longer receives the scroll
        // events.
        KeyRegistry.removeListener(this, (byte) 12);
        KeyRegistry.removeListener(this, (byte) 13);

        int linesStart = 0;
        // Counts whole lines that fit, for example height 50 with font height 12 gives 4 lines, 48
        // pixels, and the bounds shift down by (50 - 48) >> 1 = 1 before being cut to 48.
        int height = bounds.getHeight() / BitmapFont.fontHeight(font);
        linesStart = height * BitmapFont.fontHeight(font);
        lastLine = height < (lineStarts.length - 1) ? height : (lineStarts.length - 1);

        if (height < lineCount()) {
            overflowing = true;
        }

        bounds.move(0,
                (bounds.getHeight() - linesStart) >> 1);
        bounds.setSize(-1, linesStart);
        
        // Tested against the trimmed height, so overflowing text gets scroll events, while short
        // centred text is centred vertically instead.
        if ((lineCount() * BitmapFont.fontHeight(font)) > bounds.getHeight()) {
            KeyRegistry.addListener(this, (byte) 12);
            KeyRegistry.addListener(this, (byte) 13);
        } else if (alignment == ALIGN_CENTER) {
            centerScroll();
        }

        requestRepaint(ON_TOP);
    }

    private int lineCount() {
        return lineStarts.length - 1;
    }

    public final boolean isScrollable() {
        if (bounds.getHeight() < (lineCount() * BitmapFont.fontHeight(font))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For example height 48 with two 12-pixel lines gives an offset of (48 - 24) >> 1 = 12;
     * scrollable text keeps its offset.
     */
    public final void centerScroll() {
        if (!isScrollable()) {
            scrollOffset = (bounds.getHeight() -
                (lineCount() * BitmapFont.fontHeight(font))) >> 1;
        }
    }

    /**
     * Event 12 scrolls back one line, clamped at offset 0, and event 13 scrolls forward, clamped
     * so the last line ends at the bottom. With height 48 and six 12-pixel lines the lowest offset
     * is 48 - 72 = -24.
     */
    public final void handleEvent(byte type) {
        if (type == 12) {
            scrolling = true;
            overflowing = true;
            scrollOffset += BitmapFont.fontHeight(font);

            if (scrollOffset >= 0) {
                scrollOffset = 0;
                scrolling = false;
            }

            KeyRegistry.setKeyDown(46);
            requestRepaint(ON_TOP);
            
            return;
        } else if (type == 13) {
            scrolling = true;
            overflowing = true;
            scrollOffset -= BitmapFont.fontHeight(font);

            if ((scrollOffset + (lineCount() * BitmapFont.fontHeight(font))) <= bounds.getHeight()) {
                scrollOffset = bounds.getHeight() - (lineCount() * BitmapFont.fontHeight(font));
                overflowing = false;
               }

            KeyRegistry.setKeyDown(47);
            requestRepaint(ON_TOP);
            
        }
    }

    public final void draw(Graphics g, Rect dirty) {
        if (text == null || !active) {
            return;
        }

        // The clip is the bounds, narrowed to the dirty rectangle when one is given.
        if (dirty == null) {
            g.setClip(bounds.left, bounds.top, bounds.getWidth(),
                bounds.getHeight());
        } else {
            g.setClip(bounds.left, bounds.top, bounds.getWidth(),
                bounds.getHeight());
            g.clipRect(dirty.left, dirty.top, dirty.getWidth(),
                dirty.getHeight());
        }

        int xOffset = 0;
        int fonth = BitmapFont.fontHeight(font);
        int start = scrollOffset >= 0 ? 0 : (-scrollOffset / fonth);
        int end = (start + lastLine);
        
        

        for (int i = start; i < end; ++i) {
            int startChar = lineStarts[i];
            int endChar = lineStarts[i + 1];

            // Leading and trailing spaces are skipped so they do not affect measured width or
            // alignment.
            while (text[startChar] == ' ') {
                if (startChar < endChar) {
                        ++startChar;
                } else {
                        break;
                }
            }

            while (text[endChar - 1] == ' ') {
                if (endChar > startChar) {
                        --endChar;
                } else {
                        break;
                }
            }

            if (alignment == ALIGN_CENTER) {
                // Centre places half of the spare width on the left; right alignment below places
                // all of it there.
                xOffset = (bounds.getWidth() -
                        BitmapFont.textWidthRange(text, startChar, endChar, font)) >> 1;
                BitmapFont.drawTextRange(text, startChar, endChar,
                        bounds.left + xOffset,
                        bounds.top + scrollOffset + (BitmapFont.fontHeight(font) * i), g, font);
            } else if (alignment == ALIGN_LEFT) {
                BitmapFont.drawTextRange(text, startChar, endChar,
                        bounds.left,
                        bounds.top + scrollOffset + (BitmapFont.fontHeight(font) * i), g, font);
            } else if (alignment == ALIGN_RIGHT) {
                xOffset = bounds.getWidth() - BitmapFont.textWidthRange(text,
                        startChar, endChar, font);
                BitmapFont.drawTextRange(text, startChar, endChar,
                        bounds.left + xOffset,
                        bounds.top + scrollOffset + (BitmapFont.fontHeight(font) * i), g, font);
            } else if (alignment == ALIGN_JUSTIFY) {
                // spaceWidths is shared by every label using this font, so the old width is saved
                // and restored after this line is drawn.
                byte oldSpacing = BitmapFont.spaceWidths[font];

                int w = BitmapFont.textWidthRange(text, lineStarts[i], lineStarts[i + 1], font);

                // Widen the spaces of long lines that fall short of the width until they fill it,
                // then restore. A line without spaces does not grow, so widening stops there.
                if (w > ((bounds.getWidth() * 3) >> 2) && w < bounds.getWidth()) {
                    while (w < bounds.getWidth()) {
                        w = BitmapFont.textWidthRange(text, lineStarts[i], lineStarts[i + 1], font);
                        ++BitmapFont.spaceWidths[font];
                        if (BitmapFont.textWidthRange(text, lineStarts[i], lineStarts[i + 1], font) == w) break;
                    }

                    // Justification applies only to lines wider than three quarters of the box,
                    // for example 76 to 99 pixels when the width is 100.
                    BitmapFont.spaceWidths[font] -= 2;
                }

                int j = 0;

                // The width above was measured over the whole range, but a leading space is left
                // out of the drawn text.
                if (text[lineStarts[i]] == ' ') {
                    j = 1;
                }

                BitmapFont.drawTextRange(text, lineStarts[i] + j, lineStarts[i + 1],
                        bounds.left + xOffset,
                        bounds.top + scrollOffset + (BitmapFont.fontHeight(font) * i), g, font);

                BitmapFont.spaceWidths[font] = oldSpacing;
            }            
        }
    }
    
    public final String toString(){
        return "adr: " +  this.hashCode() +  "; type: " + this.getClass() + "; txt: " + text + "; font: " + this.font + "; alignment: " + alignment + "; bounds: " + bounds;
    }

    // Replaces every occurrence of pattern in dst with replacement.
    public static byte[] replaceBytes(byte[] dst, byte[] pattern, byte[] replacement) {
        // Returns dst itself when an argument is null, the pattern is empty or nothing matches,
        // and a new array only when something was replaced.
        if (dst == null || pattern == null || replacement == null || pattern.length == 0) {
            return dst;
        }

        int data = 0;
        int cnt = 0;
        // Non-overlapping matches cannot number more than dst.length / pattern.length, and the
        // extra slot holds an end sentinel.
        int[] offsets = new int[(dst.length / pattern.length) + 1];

        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] == pattern[data]) {
                ++data;
            } else {
                // A partial match is dropped and the search goes on from the byte after its start.
                i -= data;
                data = 0;
            }

            if (data == pattern.length) {
                // Offsets are stored in output positions by adding the length change of earlier
                // matches. For "aXbXc" with X replaced by YY, the matches at 1 and 3 become 1 and
                // 4 in "aYYbYYc".
                offsets[cnt] = i - data + 1 - (cnt * (pattern.length - replacement.length));
                ++cnt;
                data = 0;
            }
        }

        if (cnt > 0) {
            byte[] ret = new byte[dst.length - (cnt * (pattern.length - replacement.length))];
            data = 0;
            // The sentinel at the output length keeps offsets[data] valid after the last
            // replacement.
            offsets[cnt] = ret.length;

            for (int i = 0; i < ret.length; ++i) {
                // Once i passes the end of the current replacement, the next match becomes
                // current.
                if (i - offsets[data] == replacement.length) {
                    ++data;
                }

                if (i - offsets[data] < replacement.length && i - offsets[data] >= 0) {
                    ret[i] = replacement[i - offsets[data]];
                } else {
                    // Bytes outside a replacement come from dst, shifted by the length change of
                    // the matches already passed; in the example, output 3 reads dst[2], 'b'.
                    ret[i] = dst[i + (data * (pattern.length - replacement.length))];
                }
            }

            return ret;
        }

        return dst;
    }

    /**
     * last counts leading plus trailing spaces. For example "  ab " has first 2, end 3 and last 3,
     * giving the 2-byte "ab", and input of only spaces gives an empty array.
     */
    public static byte[] trimSpaces(byte[] data) {
        int first = 0;
        int last = 0;

        for (; first < data.length; ++first) {
            if (data[first] == ' ') {
                ++last;
            } else {
                break;
            }
        }

        if (first == data.length) {
            return new byte[0];
        }

        int end;

        for (end = data.length - 1; end > first; --end) {
            if (data[end] == ' ') {
                ++last;
            } else {
                break;
            }
        }

        byte[] temp = new byte[data.length - last];

        System.arraycopy(data, first, temp, 0, (end - first) + 1);

        return temp;
    }

    public byte[] text;
    public int[] lineStarts;
    public byte font;
    public int resourceId;
    public boolean scrolling;
    public boolean overflowing;
    
    /**
     * Zero or negative while scrolling through overflowing text, and positive when short centred
     * text is pushed down.
     */
    public int scrollOffset;
    public byte alignment;

    public static final byte ALIGN_LEFT = 0;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_RIGHT = 2;
    public static final byte ALIGN_JUSTIFY = 3;

    /**
     * Consumed and cleared by the next setText on any label.
     */
    public static byte[] pendingSearch;
    public static byte[] pendingReplace;

    /**
     * The number of lines the draw loop renders starting from the first visible line.
     */
    public int lastLine;

}
