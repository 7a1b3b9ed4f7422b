/*
 * Loads packed bitmap fonts from a byte buffer, then measures, wraps and draws single-byte text
 * with them on a MIDP Graphics. loadFont must run for a font before any of its characters resolve:
 * it fills the shared per-slot tables glyphMaps (character to glyph index), glyphData and
 * fontHeights, and fontIndexMap folds the public font indices onto those slots. Measuring and
 * drawing look each character up through findGlyphIndex and take the advance from the glyph's
 * stored record. Drawing also decodes bit-packed source regions from an image picked through
 * imageIndex. wrapLines measures with textWidthRange and returns break offsets that work as
 * offset/end pairs for drawTextRange.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Per font index, the slot in GameData.images holding the glyph sheet that drawGlyph copies
     * regions from.
     */
    public static final int imageIndex[] = {0, 1, 2, -1, 124, 3, 125};
    /**
     * Folds the seven font indices onto five slots; indices 1, 4 and 6 all use slot 1, so loading
     * any one of them serves the other two.
     */
    public static final byte fontIndexMap[] = {0, 1, 2, 3, 1, 4, 1};
    public static final byte spaceWidths[] = {5, 5, 5, 5, 5, 5, 5};
    public static final int fontHeights[] = new int[5];
    public static final Hashtable glyphMaps[] = new Hashtable[5];
    private static byte glyphData[][][] = new byte[5][][];

    public static boolean loadFont(byte[] data, int fontIndex, int offset) {
        // A slot that is already filled is left as is, so a later call for a font sharing that
        // slot reads nothing from data.
        if (glyphMaps[fontIndexMap[fontIndex]] != null)
            return true;
        int p = offset;
        int glyphCount = data[p++];
        glyphMaps[fontIndexMap[fontIndex]] = new Hashtable(glyphCount);
        glyphData[fontIndexMap[fontIndex]] = new byte[glyphCount][];
        fontHeights[fontIndexMap[fontIndex]] = data[p++];
        new StringBuffer().append("font: ").append(fontIndex).append(" height: ").append(fontHeights[fontIndexMap[fontIndex]]).toString();
        int o = 0;
        for (int i = 0; i < glyphCount; i++) {
            int t = 0, v0 = 0, v1 = 0, v2 = 0, regions = 0;
            // The long header takes 24 bits (1+7+5+5+6) and the short one 16 bits (1+9+6); both
            // end on a byte boundary before the character code.
            if ((t = readBits(1, data, p * 8)) > 0)        // long header flag
            {
                v0 = readBits(7, data, p * 8 + 1);        // glyph advance width
                v1 = readBits(5, data, p * 8 + 8);
                v2 = readBits(5, data, p * 8 + 13);
                regions = readBits(6, data, p * 8 + 18);    // number of 5-byte draw regions
                p += 3;
            } else {
                v0 = readBits(9, data, p * 8 + 1);        // glyph advance width
                regions = readBits(6, data, p * 8 + 10);    // number of 5-byte draw regions
                p += 2;
            }
            // big-endian character code
            int f = ((data[p] >= 0 ? data[p++] : (data[p++] + 256)) << 8) + (data[p] >= 0 ? data[p++] : (data[p++] + 256));
            glyphMaps[fontIndexMap[fontIndex]].put(new Character((char) f), new Integer(i));
            int s = 5 * regions;
            // Each stored record is four header bytes (region count, advance, v1, v2) followed by
            // the 5-byte regions copied unchanged, which is the layout drawGlyph decodes from bit
            // 32 on.
            glyphData[fontIndexMap[fontIndex]][i] = new byte[s + 4];
            glyphData[fontIndexMap[fontIndex]][i][0] = (byte) regions;
            glyphData[fontIndexMap[fontIndex]][i][1] = (byte) v0;
            glyphData[fontIndexMap[fontIndex]][i][2] = (byte) v1;
            glyphData[fontIndexMap[fontIndex]][i][3] = (byte) v2;
            System.arraycopy(data, p, glyphData[fontIndexMap[fontIndex]][i], 4, s);
            p += 5 * regions;
        }
        return true;
    }

    private static int findGlyphIndex(char c, int fontIndex) {
        // Fonts 0, 2 and 5 look characters up in lowercase, so both cases of a letter resolve to
        // one glyph.
        if (fontIndex == 0 || fontIndex == 2 || fontIndex == 5) {
            c = Character.toLowerCase(c);
        }
        // If the slot was never loaded, get is called on null and throws; the catch turns that
        // into -1, the same result as a missing character.
        try {
            Integer i = (Integer) glyphMaps[fontIndexMap[fontIndex]].get(new Character(c));
            if (i == null)
                return -1;
            else
                return i.intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int charWidth(char c, int fontIndex) {
        if (c == ' ') {
            return spaceWidths[fontIndex];
        }
        int k = findGlyphIndex(c, fontIndex);
        // The advance of 5 for an unknown character matches what textWidthRange adds and what
        // drawTextRange steps past its red box.
        if (k == -1)
            return 5;
        else
            return glyphData[fontIndexMap[fontIndex]][k][1];
    }

    public static int textWidth(byte[] text, int fontIndex) {
        return textWidthRange(text, 0, text.length, fontIndex);
    }

    public static int textWidthRange(byte[] text, int offset, int end, int fontIndex) {
        int sum = 0;
        for (int i = offset; i < end; i++) {
            char c = readChar(text, i);
            if (c == ' ') {
                sum += spaceWidths[fontIndex];
            } else {
                int k = findGlyphIndex(c, fontIndex);
                if (k == -1) {
                    // A line feed with no glyph adds no width, so a line that begins at a newline
                    // break measures the same as its text alone.
                    if (c != 10) {
                        sum += 5;
                        new StringBuffer().append("!!! Char not found: ").append(c).append(" !!!").toString();
                    }
                } else {
                    sum += glyphData[fontIndexMap[fontIndex]][k][1];
                }
            }
        }

        return sum;
    }

    public static int fontHeight(int fontIndex) {
        return fontHeights[fontIndexMap[fontIndex]];
    }

    /**
     * Returns 0, then each break offset, then text.length; line n spans breaks[n] to breaks[n+1].
     * With every character 5 wide, width 20 and "ab cd ef", the break at the second space falls
     * back to index 2, the end check falls back to 5, and the result is {0, 2, 5, 8}: "ab", " cd",
     * " ef".
     */
    public static int[] wrapLines(byte[] text, int width, int fontIndex) {
        int breaks[] = null;
        // Each line feed adds a break of its own, so there is room for one per character besides
        // the leading 0 and the final break.
        breaks = new int[text.length + 2];
        int count = 0, p = 0;
        breaks[count++] = 0;
        char c;
        int lastSpace = 0;
        for (int i = 0; i < text.length; i++) {
            c = readChar(text, i);
            if (c == 10) {
                int j = textWidthRange(text, breaks[count - 1], i, fontIndex);
                if (j <= width) {
                    breaks[count++] = i;
                } else if (lastSpace <= breaks[count - 1]) {
                    i = breaks[count - 1] + 1;
                    while (textWidthRange(text, breaks[count - 1], i, fontIndex) < width)
                        i++;
                    i--;
                    breaks[count++] = i;
                    i--;
                } else {
                    // Breaks at the last space and resets i so the loop's i++ resumes scanning
                    // from that space.
                    breaks[count++] = lastSpace;
                    i = lastSpace - 1;
                }
            } else if (c == 32) {
                int j = textWidthRange(text, breaks[count - 1], i, fontIndex);
                if (j > width) {
                    if (lastSpace <= breaks[count - 1]) {
                        i = breaks[count - 1] + 1;
                        while (textWidthRange(text, breaks[count - 1], i, fontIndex) < width)
                            i++;
                        i--;
                        breaks[count++] = i;
                        i--;
                    } else {
                        breaks[count++] = lastSpace;
                        i = lastSpace - 1;
                    }
                }
                // Remembers the most recent space as the soft break point for the line now being
                // built.
                lastSpace = i;
            }
            // On the last character the rest of the text is measured; if it fits, text.length
            // closes the array, otherwise a break is added and i moves back so scanning continues.
            if (i == text.length - 1) {
                int j = textWidthRange(text, breaks[count - 1], text.length, fontIndex);
                if (j > width) {
                    if (lastSpace <= breaks[count - 1]) {
                        i = breaks[count - 1] + 1;
                        while (textWidthRange(text, breaks[count - 1], i, fontIndex) < width)
                            i++;
                        i--;
                        breaks[count++] = i;
                        i--;
                    } else {
                        breaks[count++] = lastSpace;
                        i = lastSpace - 1;
                    }
                } else
                    breaks[count++] = text.length;
            }
        }

        int result[] = new int[count];
        System.arraycopy(breaks, 0, result, 0, count);
        return result;
    }

    private static char readChar(byte text[], int i) {
        // Bytes are signed, so negative values gain 256 to give codes 128 to 255.
        if (text[i] < 0)
            return (char) (text[i] + 256);
        else
            return (char) text[i];
    }

    public static void writeChar(byte text[], char c, int i) {
        // Only the low 8 bits of c are kept, the inverse of readChar for codes 0 to 255.
        text[i] = (byte) c;
    }

    private static void drawGlyph(int k, int x, int y, Graphics g, int fontIndex) {
        if (k < 0) {
            // A missing glyph is a red box 4 wide and one font height tall; the Graphics colour
            // stays red afterwards.
            g.setColor(0xff0000);
            g.fillRect(x, y, 4, fontHeight(fontIndex));
            return;
        }
        // Each region is 40 bits: 10-bit source x, 10-bit source y, 5-bit width and height stored
        // minus one (so 1 to 32), then 5-bit x and y offsets from the pen position.
        for (int j = 0; j < glyphData[fontIndexMap[fontIndex]][k][0]; j++) {
            g.drawRegion(GameData.images[imageIndex[fontIndex]],
                    readBits(10, glyphData[fontIndexMap[fontIndex]][k], 32 + j * 40),
                    readBits(10, glyphData[fontIndexMap[fontIndex]][k], 42 + j * 40),
                    readBits(5, glyphData[fontIndexMap[fontIndex]][k], 52 + j * 40) + 1,
                    readBits(5, glyphData[fontIndexMap[fontIndex]][k], 57 + j * 40) + 1, 0,
                    x + readBits(5, glyphData[fontIndexMap[fontIndex]][k], 62 + j * 40),
                    y + readBits(5, glyphData[fontIndexMap[fontIndex]][k], 67 + j * 40),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void drawText(byte[] text, int x, int y, Graphics g, int fontIndex) {
        drawTextRange(text, 0, text.length, x, y, g, fontIndex);
    }

    public static void drawTextRange(byte[] text, int offset, int end, int x, int y, Graphics g, int fontIndex) {
        // Without the font's glyph sheet the text is not drawn; the word "null" appears in the
        // device font instead.
        if (GameData.images[imageIndex[fontIndex]] == null) {
            g.drawString("null", x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int sum = 0;
        char c;
        for (int i = offset; i < end; i++) {
            c = readChar(text, i);
            // Line feeds are skipped here, matching textWidthRange, which adds no width for them
            // when they have no glyph.
            if (c == 10) {
                continue;
            }
            if (c == ' ') {
                sum += spaceWidths[fontIndex];
            } else {
                int k = findGlyphIndex(c, fontIndex);
                if (k == -1) {
                    drawGlyph(k, x + sum, y, g, fontIndex);
                    sum += 5;
                } else {
                    drawGlyph(k, x + sum, y, g, fontIndex);
                    sum += glyphData[fontIndexMap[fontIndex]][k][1];
                }
            }
        }

    }

    /**
     * Reads bitCount bits from bit pos on, most significant first, where bit 0 is the high bit of
     * data[0]. For data[0] = 0xA0 and bitCount 3 at pos 0, bits 1, 0, 1 give 5.
     */
    private static int readBits(int bitCount, byte data[], int pos) {
        int val = 0;
        for (int p = pos; p < pos + bitCount; p++) {
            int bitPos = 7 - (p & 7);
            int bv = (1 << bitPos) & data[p >> 3];
            if (bv != 0) {
                val |= 1 << ((bitCount - 1) - (p - pos));
            }
        }

        return val;
    }
}
