/*
 * Drives the main menu through GameRunner: the cursor wraps over five rows, rows 0 to 3 open their
 * screens and the right soft key brings the menu back, the exit dialog ends the MIDlet and closes
 * the record store, and a long text scrolls. The last test calls BitmapFont and TextLabel directly
 * to check wrapping, placeholder filling, and that drawing a justified line ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
  @Test
  public void rowsOpenTheirScreensAndTheCursorWraps() throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    // UP from row 0 lands on row 4 and DOWN from there on row 0, so the cursor wraps at both ends.
    g.press(GameRunner.UP);
    g.waitFor("the last row", () -> g.getInt("GameConfig.menuRow") == 4);
    g.press(GameRunner.DOWN);
    g.waitFor("the first row", () -> g.getInt("GameConfig.menuRow") == 0);
    // Each pair is a menu row and the state it opens; rows 2 and 3 both open state 5, whose
    // message id is 144 plus the row, so 146 and 147.
    int[][] rows = {{0, 6}, {1, 24}, {2, 5}, {3, 5}};
    for (int[] r : rows) {
      g.open(r[0]);
      g.waitForState(r[1]);
      if (r[1] == 5) assertEquals(144 + r[0], g.getInt("GameConfig.messageText"));
      g.press(GameRunner.SOFT_RIGHT);
      g.waitForState(4);
    }
    // Row 4 opens dialog 0 in state 8; its right soft key only closes it, leaving the cursor on
    // row 4 and appState at 0.
    g.open(4);
    g.waitForState(8);
    assertEquals(0, g.getInt("GameConfig.dialogId"));
    g.press(GameRunner.SOFT_RIGHT);
    g.waitFor("the dialog to close", () -> g.state() == 4);
    assertEquals(4, g.getInt("GameConfig.menuRow"));
    assertEquals(0, g.getInt("CMIDlet.appState"));
  }

  @Test
  public void exitEndsTheMidletAndClosesTheRecordStore() throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    // The store is fetched while the game runs, because after the MIDlet ends this object is all
    // the test can still probe.
    RecordStore store = (RecordStore)g.get("RecordStoreManager.store");
    g.open(4);
    g.waitForState(8);
    g.press(GameRunner.SOFT_LEFT);
    // start recorded this MIDlet, so a different current MIDlet means Headless has left it.
    g.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != g.midlet());
    assertEquals(2, g.getInt("CMIDlet.appState"));
    // getNumRecords must throw RecordStoreNotOpenException; if it returns, the assert fails.
    try {
      store.getNumRecords();
      assertTrue("the record store is still open", false);
    } catch (RecordStoreNotOpenException e) { }
  }

  @Test
  public void longTextScrollsByLinesWithItsArrows() throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    g.open(2);
    g.waitForState(5);
    // Slot (3, 0) is the text label, and the asserts below show that (3, 1) is the up arrow,
    // inactive at the top, and (3, 2) the down arrow.
    Object label = g.call("GameView", "getSpriteAt", 3, 0);
    Object down = g.call("GameView", "getSpriteAt", 3, 2), up = g.call("GameView", "getSpriteAt", 3, 1);
    assertEquals(true, GameRunner.field(label.getClass(), "overflowing").get(label));
    assertEquals(false, GameRunner.field(up.getClass(), "active").get(up));
    assertEquals(true, GameRunner.field(down.getClass(), "active").get(down));
    g.press(GameRunner.DOWN);
    // DOWN moves the text up, so scrollOffset turns negative; UP must bring it back to exactly 0.
    g.waitFor("a line scrolled", () -> (Integer)GameRunner.field(label.getClass(), "scrollOffset").get(label) < 0);
    g.waitFor("the upper arrow", () -> (Boolean)GameRunner.field(up.getClass(), "active").get(up));
    g.press(GameRunner.UP);
    g.waitFor("back at the top", () -> (Integer)GameRunner.field(label.getClass(), "scrollOffset").get(label) == 0
        && !(Boolean)GameRunner.field(up.getClass(), "active").get(up));
  }

  /** Texts wrap at each line feed, fill their placeholders, and a justified line is drawn. */
  @Test
  public void textsWrapFillTheirPlaceholdersAndJustify() throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    Class<?> font = g.cls("BitmapFont"), label = g.cls("TextLabel");
    // The result for two line feeds followed by one letter has four entries.
    assertEquals(4, ((int[])GameRunner.run(font, "wrapLines", "\n\nb".getBytes(), 100, 1)).length);
    // "%%/%" holds "%/%" from its second byte, so the leading % stays and the rest becomes "2/7".
    assertEquals("%2/7", new String((byte[])GameRunner.run(label, "replaceBytes", "%%/%".getBytes(), "%/%".getBytes(), "2/7".getBytes())));
    // A line with no space between three quarters of the box's width and all of it.
    Object box = label.getConstructors()[0].newInstance((short)0, (short)0, (short)100, (short)40, -1, (byte)1, (byte)3, (byte)0);
    String line = "m";
    while ((Integer)GameRunner.run(font, "textWidth", (line + "m").getBytes(), 1) < 100) line += "m";
    assertTrue((Integer)GameRunner.run(font, "textWidth", line.getBytes(), 1) > 75);
    GameRunner.run(box, "setText", line.getBytes());
    Graphics screen = Image.createImage(100, 40).getGraphics();
    // Drawing runs on a daemon thread so a draw that never returns fails the test after five
    // seconds instead of keeping the JVM alive.
    Thread draw = new Thread(() -> {
      try { GameRunner.run(box, "draw", screen, null); } catch (Exception e) { throw new RuntimeException(e); }
    });
    draw.setDaemon(true);
    draw.start();
    draw.join(5000);
    assertFalse(draw.isAlive());
  }
}
