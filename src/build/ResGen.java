import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Build step: turns the plain sources in src/main/res (ani, fsm, gfx, txt, snd .txt) into the five
 * resource files that GameData reads (ani.res, fsm.res, gfx.res, txt.res, snd.res).
 * Usage: java src/build/ResGen.java SOURCE_DIR OUTPUT_DIR
 */
public class ResGen {
  /**
   * Source directory for every reader below; set once by main before any resource is built.
   */
  static File src;

  public static void main(String[] args) throws Exception {
    src = new File(args[0]);
    File out = new File(args[1]);
    out.mkdirs();
    write(new File(out, "txt.res"), indexed(texts()));
    write(new File(out, "gfx.res"), indexed(images()));
    write(new File(out, "snd.res"), indexed(sounds()));
    write(new File(out, "fsm.res"), states());
    write(new File(out, "ani.res"), animations());
  }

  static void write(File f, byte[] b) throws IOException {
    try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
  }

  /** The lines of a source file, without comments and blank lines. */
  static List<String> lines(String name) throws IOException {
    List<String> r = new ArrayList<>();
    // ISO-8859-1 maps each byte to one char and back, so text bytes reach the .res file unchanged.
    // The "#" test runs before strip, so only a line whose first character is "#" is dropped.
    for (String l : Files.readAllLines(new File(src, name).toPath(), StandardCharsets.ISO_8859_1)) {
      if (!l.isBlank() && !l.startsWith("#")) r.add(l.strip());
    }
    return r;
  }

  static byte[][] list(List<byte[]> l, int count, String what) {
    byte[][] r = new byte[count][];
    for (int i = 0; i < count; i++) {
      // Every id from 0 to count-1 must be defined, or the build stops. Ids at or above count are
      // dropped without notice.
      if (i >= l.size() || l.get(i) == null) throw new IllegalStateException(what + " " + i + " is missing");
      r[i] = l.get(i);
    }
    return r;
  }

  static void put(List<byte[]> l, int i, byte[] v) {
    while (l.size() <= i) l.add(null);
    l.set(i, v);
  }

  /** Index of u16 LE count (records + 1), u32 LE offsets from the data start, then the records. */
  static byte[] indexed(byte[][] recs) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // One more offset than records, because the last offset marks the end of the data. For
    // example, records of 3 and 5 bytes give count 3, offsets 0, 3 and 8, then 8 data bytes.
    le(o, recs.length + 1, 2);
    int off = 0;
    for (byte[] r : recs) { le(o, off, 4); off += r.length; }
    le(o, off, 4);
    for (byte[] r : recs) o.writeBytes(r);
    return o.toByteArray();
  }

  /**
   * write(int) keeps only the low 8 bits, so each step emits one byte: low byte first here, high
   * byte first in be.
   */
  static void le(ByteArrayOutputStream o, int v, int n) { for (int i = 0; i < n; i++) o.write(v >> (8 * i)); }
  static void be(ByteArrayOutputStream o, int v, int n) { for (int i = n - 1; i >= 0; i--) o.write(v >> (8 * i)); }

  /** Numbers like 12 or ranges like 3-7. */
  static List<Integer> ints(String s) {
    List<Integer> r = new ArrayList<>();
    for (String t : s.trim().split("\\s+")) {
      if (t.isEmpty()) continue;
      // The search starts at index 1, so a leading minus keeps "-3" a single number. "3-7" gives 3
      // to 7, and "7-3" gives nothing.
      int d = t.indexOf('-', 1);
      if (d < 0) r.add(Integer.parseInt(t));
      else for (int i = Integer.parseInt(t.substring(0, d)); i <= Integer.parseInt(t.substring(d + 1)); i++) r.add(i);
    }
    return r;
  }

  // ---- txt: "N text", or "N+ a | b | ..." for consecutive ids; "=K" is the single byte K; \n a line break.
  static byte[][] texts() throws IOException {
    List<byte[]> l = new ArrayList<>();
    for (String line : lines("txt.txt")) {
      // Every line needs a space after its id; without one, substring(0, -1) throws.
      int sp = line.indexOf(' ');
      String id = line.substring(0, sp), rest = line.substring(sp + 1);
      if (id.endsWith("+")) {
        int n = Integer.parseInt(id.substring(0, id.length() - 1));
        // "5+ a | b" gives text 5 "a" and text 6 "b".
        for (String part : rest.split("\\|")) put(l, n++, text(part.strip()));
      } else put(l, Integer.parseInt(id), text(rest));
    }
    return list(l, 936, "text");
  }

  static byte[] text(String s) {
    // "=K" becomes one byte, and the cast keeps only the low 8 bits of K, so "=200" gives the byte
    // 200.
    if (s.matches("=-?\\d+")) return new byte[] {(byte)Integer.parseInt(s.substring(1))};
    // The two characters backslash and n in the source become a newline byte.
    return s.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1);
  }

  // ---- gfx: "IDS W H RRGGBB|hue [frames FW FH N]" or "ID font SIZE caps|plain RRGGBB..." (one colour a
  // palette); "hue" gives each id of the range a colour of its own.
  static byte[][] images() throws Exception {
    List<byte[]> l = new ArrayList<>();
    for (String line : lines("gfx.txt")) {
      String[] t = line.split("\\s+");
      if (t[1].equals("font")) {
        put(l, Integer.parseInt(t[0]), font(Integer.parseInt(t[2]), t[3].equals("caps"), java.util.Arrays.copyOfRange(t, 4, t.length)));
        continue;
      }
      int w = Integer.parseInt(t[1]), h = Integer.parseInt(t[2]);
      byte[] frames = null;
      // A fifth token means "frames FW FH N". The word in t[4] itself is never checked.
      if (t.length > 4) frames = frames(Integer.parseInt(t[5]), Integer.parseInt(t[6]), Integer.parseInt(t[7]));
      for (int id : ints(t[0])) {
        // The hue advances 0.618 per id, modulo 1: id 1 gives 0.618 and id 2 gives 0.236. The mask
        // drops the alpha byte that HSBtoRGB sets.
        int rgb = t[3].equals("hue") ? Color.HSBtoRGB(id * 0.618f % 1, 0.45f, 0.9f) & 0xFFFFFF : Integer.parseInt(t[3], 16);
        // All-zero pixels use palette entry 0, the one colour, so the image is a solid block.
        put(l, id, packed(w, h, new byte[w * h], new int[][] {{rgb}}, false, null, frames));
      }
    }
    return list(l, 124, "image");
  }

  /** Frame records: every frame is the FW x FH region at the image's top left. */
  static byte[] frames(int fw, int fh, int n) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // The frame count is one byte, so N is at most 255.
    o.write(n);
    for (int i = 0; i < n; i++) {
      o.write(1);
      // FW and FH take 12 bits each in 3 bytes: 16 x 24 gives 0x010018.
      be(o, fw << 12 | fh, 3);
      Bits b = new Bits();
      // Six 10-bit fields plus 4 bits make exactly 64 bits, so each frame adds 8 bytes with no
      // padding.
      b.put(0, 10); b.put(0, 10); b.put(fw - 1, 10); b.put(fh - 1, 10); b.put(0, 10); b.put(0, 10); b.put(0, 4);
      o.writeBytes(b.bytes());
    }
    return o.toByteArray();
  }

  /**
   * The packed form PngDecoder rebuilds into an 8-bit indexed PNG: flags, [palette count], u16 BE
   * width and height, then chunks (u32 BE length + data) in kind order: 0 font table, 1 frames,
   * 2 and 3 palettes, 4 transparency, 5 image data.
   */
  static byte[] packed(int w, int h, byte[] pixels, int[][] palettes, boolean transparent, byte[] font, byte[] frames) {
    // Bits 0x04 and 0x20 are always set; the others record which optional parts follow.
    int flags = 0x04 | 0x20 | (font != null ? 0x01 : 0) | (frames != null ? 0x02 : 0) | (transparent ? 0x10 : 0)
        | (palettes.length > 1 ? 0x08 : 0);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(flags);
    // The palette count is written only when there is more than one palette, and it must fit in
    // one byte.
    if (palettes.length > 1) o.write(palettes.length);
    be(o, w, 2); be(o, h, 2);
    if (font != null) chunk(o, font);
    if (frames != null) chunk(o, frames);
    for (int[] pal : palettes) {
      ByteArrayOutputStream p = new ByteArrayOutputStream();
      for (int c : pal) be(p, c, 3);
      chunk(o, p.toByteArray());
    }
    // A single alpha byte of 0 makes palette index 0 fully transparent.
    if (transparent) chunk(o, new byte[] {0});
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    // Each scanline starts with filter byte 0, as PNG image data requires.
    for (int y = 0; y < h; y++) { raw.write(0); raw.write(pixels, y * w, w); }
    Deflater d = new Deflater(9);
    d.setInput(raw.toByteArray()); d.finish();
    // A single deflate call is made, and only its n output bytes go into the chunk. The 64 spare
    // bytes leave room for data that does not compress.
    byte[] buf = new byte[raw.size() + 64];
    int n = d.deflate(buf);
    chunk(o, java.util.Arrays.copyOf(buf, n));
    return o.toByteArray();
  }

  static void chunk(ByteArrayOutputStream o, byte[] data) { be(o, data.length, 4); o.writeBytes(data); }

  /**
   * A font image: the glyphs of ASCII 33..126 drawn from DejaVu Sans in a grid, transparent
   * around them, with the glyph table BitmapFont reads. A caps font is looked up in lower case,
   * so its keys are the lower-case letters and its glyphs the capitals.
   */
  static byte[] font(int size, boolean caps, String[] colours) throws Exception {
    Font f;
    // This fixed path must exist on the build machine, or font building fails.
    try (FileInputStream in = new FileInputStream("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")) {
      f = Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(Font.PLAIN, (float)size);
    }
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    FontMetrics fm = probe.getGraphics().getFontMetrics(f);
    // lineH is capped at 32 because the table stores lineH-1 in 5 bits. Caps fonts drop the
    // descent and add 2 pixels instead.
    int lineH = Math.min(fm.getAscent() + (caps ? 2 : fm.getDescent()), 32), cols = 16, cell = 16;
    List<Character> keys = new ArrayList<>();
    // Keeps 94 keys, or 68 for caps once the 26 capitals are left out. With 16 columns that is 6
    // rows, or 5 rows for caps.
    for (char c = 33; c < 127; c++) if (!caps || !Character.isUpperCase(c)) keys.add(c);
    int rows = (keys.size() + cols - 1) / cols, w = cols * cell, h = rows * lineH;
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setFont(f); g.setColor(Color.WHITE);
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    // The key count and line height are single bytes.
    table.write(keys.size()); table.write(lineH);
    for (int i = 0; i < keys.size(); i++) {
      char key = keys.get(i), shown = caps ? Character.toUpperCase(key) : key;
      // adv is capped at 15 because adv-1 is stored in 5 bits. x reaches at most 240 and must fit
      // its 10-bit field.
      int x = (i % cols) * cell, y = (i / cols) * lineH, adv = Math.min(fm.charWidth(shown), cell - 1);
      // The clip keeps a glyph from spilling into the neighbouring cell.
      g.setClip(x, y, cell, lineH);
      g.drawString(String.valueOf(shown), x, y + fm.getAscent());
      Bits b = new Bits();
      // Each glyph entry is 1+9+6+16+10+10+5+5+5+5 = 72 bits, which is exactly 9 bytes.
      b.put(0, 1); b.put(adv, 9); b.put(1, 6);
      b.put(key, 16);
      b.put(x, 10); b.put(y, 10); b.put(adv - 1, 5); b.put(lineH - 1, 5); b.put(0, 5); b.put(0, 5);
      table.writeBytes(b.bytes());
    }
    byte[] px = new byte[w * h];
    // White glyphs on a black ground: a blue value of 128 or more becomes index 1 (the colour),
    // and anything else becomes index 0 (transparent).
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = (byte)((img.getRGB(x, y) & 0x80) != 0 ? 1 : 0);
    int[][] pals = new int[colours.length][];
    // One two-entry palette per colour given, black first. More than one colour sets the
    // multi-palette flag.
    for (int i = 0; i < colours.length; i++) pals[i] = new int[] {0, Integer.parseInt(colours[i], 16)};
    return packed(w, h, px, pals, true, table.toByteArray(), null);
  }

  /** MSB-first bit writer. */
  static class Bits {
    long acc; int n; ByteArrayOutputStream o = new ByteArrayOutputStream();
    void put(int v, int bits) {
      for (int i = bits - 1; i >= 0; i--) {
        acc = acc << 1 | (v >> i & 1);
        // Emits a byte as soon as 8 bits are collected; leftover bits wait in acc.
        if (++n == 8) { o.write((int)acc); acc = 0; n = 0; }
      }
    }
    /** Sign-magnitude, as GameData reads fields wider than 9 bits. */
    void signed(int v, int bits) { put(v < 0 ? 1 << (bits - 1) | -v : v, bits); }
    /**
     * Pads with zero bits up to a byte boundary.
     */
    byte[] bytes() { while (n != 0) put(0, 1); return o.toByteArray(); }
  }

  // ---- snd: "ID TEMPO_MS NOTE..." with notes as MIDI numbers; each becomes a Standard MIDI File.
  static byte[][] sounds() throws IOException {
    List<byte[]> l = new ArrayList<>();
    for (String line : lines("snd.txt")) {
      String[] t = line.split("\\s+");
      ByteArrayOutputStream trk = new ByteArrayOutputStream();
      // At delta 0, on channel 0, this sets controller 7 (channel volume) to 100 and then changes
      // to program 0.
      trk.writeBytes(new byte[] {0, (byte)0xB0, 7, 100, 0, (byte)0xC0, 0});
      // 96 ticks per quarter note at the default 500 ms per quarter: 250 ms gives 48 ticks.
      // Division truncates.
      int ticks = Integer.parseInt(t[1]) * 96 / 500;
      for (int i = 2; i < t.length; i++) {
        int note = Integer.parseInt(t[i]);
        // Note on at velocity 100; the matching note off follows after ticks.
        trk.writeBytes(new byte[] {0, (byte)0x90, (byte)note, 100});
        trk.writeBytes(delta(ticks));
        trk.writeBytes(new byte[] {(byte)0x80, (byte)note, 0});
      }
      // End-of-track meta event, required to close the track.
      trk.writeBytes(new byte[] {0, (byte)0xFF, 0x2F, 0});
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      // Header: length 6, format 0, one track, 96 ticks per quarter note.
      o.writeBytes("MThd".getBytes()); be(o, 6, 4); be(o, 0, 2); be(o, 1, 2); be(o, 96, 2);
      o.writeBytes("MTrk".getBytes()); be(o, trk.size(), 4); o.writeBytes(trk.toByteArray());
      put(l, Integer.parseInt(t[0]), o.toByteArray());
    }
    return list(l, 13, "sound");
  }

  static byte[] delta(int v) {
    // Two-byte variable-length quantity for 128 to 16383: 200 gives 0x81 0x48. Higher bits are
    // lost.
    return v < 128 ? new byte[] {(byte)v} : new byte[] {(byte)(0x80 | v >> 7), (byte)(v & 127)};
  }

  // ---- fsm: "ID HEADER | ANIMATIONS | IMAGES" (the last two optional; ranges allowed).
  static byte[] states() throws IOException {
    List<byte[]> l = new ArrayList<>();
    int max = 0;
    for (String line : lines("fsm.txt")) {
      // The -1 limit keeps trailing empty fields, so "5 0x10 |" yields an empty animation list.
      String[] p = line.split("\\|", -1);
      String[] h = p[0].trim().split("\\s+");
      // decode accepts hex such as 0x10.
      int id = Integer.parseInt(h[0]), header = Integer.decode(h[1]);
      List<Integer> anims = p.length > 1 ? ints(p[1]) : List.of(), imgs = p.length > 2 ? ints(p[2]) : List.of();
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      // Bits 0 and 1 mark which lists follow, and they are ORed over the header.
      o.write(header | (anims.isEmpty() ? 0 : 1) | (imgs.isEmpty() ? 0 : 2));
      // The animation count and ids are single bytes; the image count and ids are u16 LE.
      if (!anims.isEmpty()) { o.write(anims.size()); for (int a : anims) o.write(a); }
      if (!imgs.isEmpty()) { le(o, imgs.size(), 2); for (int i : imgs) le(o, i, 2); }
      put(l, id, o.toByteArray());
      max = Math.max(max, id);
    }
    // Unlike the other resources, gaps are allowed and become the single byte 0 (no flags, no
    // lists).
    for (int i = 0; i <= max; i++) if (i >= l.size() || l.get(i) == null) put(l, i, new byte[] {0});
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    le(body, max + 1, 2);
    for (int i = 0; i <= max; i++) body.writeBytes(l.get(i));
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // The body is prefixed with its own u16 LE length, so it must stay under 65536 bytes.
    le(o, body.size(), 2);
    o.writeBytes(body.toByteArray());
    return o.toByteArray();
  }

  // ---- ani: "= GROUP" starts an animation; each line after it is a frame: "[N*] DELAY CONTROL; ..."
  // with controls "S x y image frame|-", "B x y w h" and "L x y w h font align". The first control
  // is drawn lowest. In a repeated frame, an image "I+" is I plus the repeat's number.
  static byte[] animations() throws IOException {
    List<List<byte[]>> groups = new ArrayList<>();
    List<byte[]> cur = null;
    for (String line : lines("ani.txt")) {
      if (line.startsWith("=")) {
        // Only the first token after "=" is the group id.
        int g = Integer.parseInt(line.substring(1).trim().split("\\s+")[0]);
        while (groups.size() <= g) groups.add(null);
        // Redefining a group replaces its frames. The file must start with an "=" line, or cur is
        // still null for the first frame.
        groups.set(g, cur = new ArrayList<>());
        continue;
      }
      int repeat = 1;
      int star = line.indexOf('*');
      // "N*" is a repeat only when digits alone come before the star.
      if (star > 0 && line.substring(0, star).matches("\\d+")) {
        repeat = Integer.parseInt(line.substring(0, star)); line = line.substring(star + 1).strip();
      }
      String[] head = line.split("\\s+", 2);
      int delay = Integer.parseInt(head[0]);
      List<String> ctrls = new ArrayList<>();
      if (head.length > 1) for (String c : head[1].split(";")) if (!c.isBlank()) ctrls.add(c.strip());
      for (int i = 0; i < repeat; i++) cur.add(frame(delay, ctrls, i));
    }
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.writeBytes(new byte[] {4, 0x67, 0x67, 0, 0});
    // The group count and each group's frame count are single bytes.
    o.write(groups.size());
    for (int g = 0; g < groups.size(); g++) {
      // Every group from 0 to the highest id needs at least one frame.
      if (groups.get(g) == null || groups.get(g).isEmpty()) throw new IllegalStateException("animation " + g + " is missing");
      o.write(groups.get(g).size());
      for (byte[] e : groups.get(g)) o.writeBytes(e);
    }
    return o.toByteArray();
  }

  /** One frame: u16 LE delay, control count, then each control's bit fields. */
  static byte[] frame(int delay, List<String> ctrls, int step) {
    ByteArrayOutputStream e = new ByteArrayOutputStream();
    le(e, delay, 2);
    e.write(ctrls.size());
    for (int j = 0; j < ctrls.size(); j++) {
      String[] t = ctrls.get(j).split("\\s+");
      // With 3 controls the layers are 2, 1 and 0; the first control gets the highest number.
      int layer = ctrls.size() - 1 - j;
      Bits b = new Bits();
      int x = Integer.parseInt(t[1]), y = Integer.parseInt(t[2]);
      switch (t[0]) {
        case "S":
          // In "4* ..." with image "10+", the four frames use images 10, 11, 12 and 13.
          int img = t[3].endsWith("+") ? Integer.parseInt(t[3].substring(0, t[3].length() - 1)) + step : Integer.parseInt(t[3]);
          // x and y are sign-magnitude 10-bit values, so they lie in -511..511. Sprite and box
          // controls come to 48 bits, and label controls to 56 bits.
          b.put(0, 4); b.signed(x, 10); b.signed(y, 10); b.put(img, 10);
          // "-" is stored as 255.
          b.put(t[4].equals("-") ? 255 : Integer.parseInt(t[4]), 8); b.put(layer, 6); break;
        case "B":
          b.put(2, 4); b.signed(x, 10); b.signed(y, 10); b.put(Integer.parseInt(t[3]), 9); b.put(Integer.parseInt(t[4]), 9);
          b.put(layer, 6); break;
        case "L":
          b.put(3, 4); b.signed(x, 10); b.signed(y, 10); b.put(Integer.parseInt(t[3]), 9); b.put(Integer.parseInt(t[4]), 9);
          b.put(Integer.parseInt(t[5]), 5); b.put(Integer.parseInt(t[6]), 3); b.put(layer, 6); break;
        default: throw new IllegalStateException("control " + ctrls.get(j));
      }
      e.writeBytes(b.bytes());
    }
    return e.toByteArray();
  }
}
