/*
 * Checks the start through the volume choice and the intro to the main menu, with the level stored
 * in record 1, then calls two parts of the game directly: PngDecoder.buildPng on a hand-built
 * packed image, and GameSprite's drawing, opacity and reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
  @Test
  public void startsLoadsChoosesVolumeAndReachesTheMainMenu() throws Exception {
    GameRunner g = GameRunner.start();
    g.waitForState(26);
    g.waitFor("the volume choice", () -> (Boolean)g.get("GameConfig.volumeSelectOpen"));
    // LEFT lowers the level to 1 and SOFT_LEFT confirms it; the game then passes state 3 on its
    // way to the menu in state 4.
    g.press(GameRunner.LEFT);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(3);
    g.waitForState(4);
    assertEquals(1, g.getInt("SoundPlayer.volumeLevel"));
    assertEquals(1, ((RecordStore)g.get("RecordStoreManager.store")).getRecord(1)[0]);
  }

  static void chunk(ByteArrayOutputStream o, byte[] data) {
    // Writes the length as four bytes, highest first, then the data; the packed image below is a
    // header followed by such chunks.
    o.write(data.length >>> 24); o.write(data.length >>> 16); o.write(data.length >>> 8); o.write(data.length);
    o.write(data, 0, data.length);
  }

  /** A flipped image whose packed form has a chunk after its image data is rebuilt whole. */
  @Test
  public void aFlippedImageWithAChunkAfterItsDataIsRebuiltWhole() throws Exception {
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    packed.write(0x04 | 0x20 | 0x40);
    packed.write(new byte[] {0, 2, 0, 2}, 0, 4);
    chunk(packed, new byte[] {0, 0, 0, -1, -1, -1});
    Deflater d = new Deflater();
    d.setInput(new byte[] {0, 0, 1, 0, 1, 0});
    d.finish();
    byte[] data = new byte[64];
    // Deflates six bytes into a 64-byte buffer and keeps only as many as deflate wrote, so the
    // chunk's length is the compressed size.
    chunk(packed, java.util.Arrays.copyOf(data, d.deflate(data)));
    // This 40-byte chunk comes after the image data; the result must still end whole, with IEND
    // eight bytes from the end, just before its CRC.
    chunk(packed, new byte[40]);
    byte[] png = (byte[])GameRunner.run(PngDecoder.class, "buildPng", packed.toByteArray(), 0, 1, false);
    assertEquals("IEND", new String(png, png.length - 8, 4, "ISO-8859-1"));
  }

  /** A sprite of its own image draws it; a pooled one drops the pixels of its last image. */
  @Test
  public void spritesDrawTheirOwnImageAndKeepNoStalePixels() throws Exception {
    GameRunner g = GameRunner.start();
    g.waitForState(26);
    // GameSprite is loaded through the MIDlet's class loader, so a started game is needed; state
    // 26 is enough.
    Class<?> sprite = g.cls("GameSprite");
    Object own = sprite.getConstructor().newInstance();
    Image red = Image.createImage(4, 4);
    javax.microedition.lcdui.Graphics paint = red.getGraphics();
    paint.setColor(0xFF0000);
    paint.fillRect(0, 0, 4, 4);
    // Setting image and the bounds' size directly gives a red 4 by 4 sprite, which draws at the
    // top left, so pixel (1, 1) reads red.
    GameRunner.field(sprite, "image").set(own, red);
    GameRunner.run(GameRunner.field(sprite, "bounds").get(own), "setSize", 4, 4);
    Image screen = Image.createImage(8, 8);
    GameRunner.run(own, "draw", screen.getGraphics(), null);
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, 1, 1, 1, 1);
    assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);

    // Half opacity keeps a clear pixel clear.
    GameRunner.field(sprite, "image").set(own, Image.createRGBImage(new int[] {0x00123456, 0xFF00FF00}, 2, 1, true));
    GameRunner.run(own, "setOpacity", (byte)0x40);
    int[] argb = (int[])GameRunner.field(sprite, "rgbData").get(own);
    // With opacity 0x40 the clear pixel's alpha stays 0 and the opaque one's becomes 0x40.
    assertEquals(0, argb[0] >>> 24);
    assertEquals(0x40, argb[1] >>> 24);
    // Taken again for another image, it draws that image, not the old copy.
    GameRunner.run(own, "reset", (short)0, (short)0, 4, (byte)0);
    assertNull(GameRunner.field(sprite, "rgbData").get(own));
  }
}
