/*
 * Checks, across two starts of the game, that row 2 of the main menu leads to a links screen only
 * when Headless is given a properties JAD, that left and right wrap through its links, and that
 * the chosen link's text is shown in a dialog.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinksTest {
  @Test
  public void linksRowOnlyWithThePropertiesAndShowsTheChosenLink() throws Exception {
    GameRunner plain = GameRunner.start();
    plain.toMainMenu();
    // Without the properties, the first table in layoutData holds five rows; the next start ends
    // this game first, since start stops any running one.
    assertEquals(5, ((int[][])((Object[])plain.get("ResourceTable.layoutData"))[0]).length);

    GameRunner g = GameRunner.start("--propertiesjad", "src/test/resources/links.jad");
    g.toMainMenu();
    int[][] rows = (int[][])((Object[])g.get("ResourceTable.layoutData"))[0];
    assertEquals(155, rows[2][0]);
    g.open(2);
    g.waitForState(51);
    g.press(GameRunner.RIGHT);
    // RIGHT from index 1 comes back to 0 and LEFT from 0 goes to 1, so this JAD gives two links
    // and the index wraps at both ends.
    g.waitFor("the second link", () -> g.getInt("GameConfig.linkIndex") == 1);
    g.press(GameRunner.RIGHT);
    g.waitFor("back to the first", () -> g.getInt("GameConfig.linkIndex") == 0);
    g.press(GameRunner.LEFT);
    g.waitFor("the second link", () -> g.getInt("GameConfig.linkIndex") == 1);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(8);
    Object label = g.call("GameView", "getSpriteAt", 2, 0);
    // The dialog's label at sprite slot (2, 0) gets its text bytes only after the state change, so
    // the test waits before reading them.
    g.waitFor("the text", () -> GameRunner.field(label.getClass(), "text").get(label) != null);
    assertEquals("Visit web.example.org", new String((byte[])GameRunner.field(label.getClass(), "text").get(label)));
    g.press(GameRunner.SOFT_RIGHT);
    g.waitFor("the links", () -> g.state() == 51);
    g.press(GameRunner.SOFT_RIGHT);
    g.waitForState(4);
  }
}
