/*
 * Drives a running game through GameRunner by key presses, waits and reflective field reads, and
 * checks saved outfits and text entry. The first test dresses an outfit, saves it to slot index 4
 * under a name that it types, clears and retypes, then starts a second game and checks the listed
 * name, the outfit and the slideshow. The second test builds a TextField directly and feeds it one
 * key event.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreeDressingTest {
  /**
   * Collects StoryTest.type for item indexes 0 to 6, giving an array that can be compared whole
   * between two games.
   */
  static int[] outfit(GameRunner g) throws Exception {
    int[] t = new int[7];
    for (int i = 0; i < 7; i++) t[i] = StoryTest.type(g, i);
    return t;
  }

  static void notice(GameRunner g, int text) throws Exception {
    // Waits both for notice state 30 showing the given text id and for it to close, so the next
    // press goes to the screen under the notice rather than to the notice.
    g.waitFor("notice " + text, () -> g.state() == 30 && g.getInt("GameConfig.dialogText") == text);
    g.waitFor("the notice to close", () -> g.state() != 30);
  }

  @Test
  public void anOutfitSavedUnderANameIsListedAndOpensTheSameAfterARestart() throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    g.open(0);
    g.waitForState(6);
    g.open(1);
    StoryTest.dialog(g, 9);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(43);
    int top = StoryTest.type(g, 3);
    g.press(GameRunner.RIGHT);
    g.waitFor("another top", () -> StoryTest.type(g, 3) != top);
    int[] dressed = outfit(g);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(22);
    g.press(GameRunner.SOFT_LEFT);
    g.waitFor("the detail view", () -> (Boolean)g.get("GameConfig.detailView"));
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(23);
    g.press(GameRunner.RIGHT);
    g.waitFor("category 2", () -> g.getInt("GameConfig.outfitCategory") == 2);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(48);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(25);
    // The wait below checks index 4, which the message calls slot 5.
    for (int i = 0; i < 4; i++) g.press(GameRunner.DOWN);
    g.waitFor("slot 5", () -> g.getInt("GameConfig.outfitSlot") == 4);
    g.press(GameRunner.SOFT_LEFT);
    g.waitFor("the name field", () -> (Boolean)g.get("GameConfig.nameEntryOpen"));
    g.press(GameRunner.SOFT_LEFT);
    notice(g, 62);
    g.type("gala");
    g.press(GameRunner.SOFT_LEFT);
    notice(g, 63);
    // The field's cursor timer keeps the loop busy, so a delete is pressed again until it shows.
    Object field = ((Object[])g.get("GameView.overlays"))[0];
    // Deletes the four letters of "gala" one at a time, from length 3 down to 0; letters is an
    // effectively final copy of left for the lambda.
    for (int left = 3; left >= 0; left--) {
      int letters = left;
      g.pressUntil(GameRunner.CLEAR, "a letter deleted", () -> GameRunner.field(field.getClass(), "length").getInt(field) == letters);
    }
    g.type("mia");
    g.press(GameRunner.SOFT_LEFT);
    notice(g, 56);
    g.waitForState(6);

    // A second GameRunner, so the name and outfit checked below must come from what the first game
    // saved.
    GameRunner again = GameRunner.start();
    again.toMainMenu();
    again.open(0);
    again.waitForState(6);
    again.open(3);
    again.waitForState(12);
    for (int i = 0; i < 4; i++) again.press(GameRunner.DOWN);
    again.waitFor("slot 5", () -> again.getInt("GameConfig.outfitSlot") == 4);
    // The row is looked up relative to firstShownSlot, so the lookup still finds slot index 4 when
    // the list has scrolled.
    Object row = again.call("GameView", "getSpriteAt", 50, 4 - again.getInt("GameConfig.firstShownSlot"));
    assertEquals("mia", new String((byte[])GameRunner.field(row.getClass(), "text").get(row)));
    again.press(GameRunner.SOFT_LEFT);
    again.waitForState(27);
    assertArrayEquals(dressed, outfit(again));
    // Animation type 30 must be loaded in ItemManager for the slot view.
    assertTrue((Integer)again.call("ItemManager", "indexOf", 30) >= 0);

    // The first press starts the slideshow, shown by the slot leaving index 4; the second stops
    // it, and after 3.5 seconds the slot must not have moved.
    again.press(GameRunner.SOFT_LEFT);
    again.waitFor("the slideshow's next outfit", () -> again.getInt("GameConfig.outfitSlot") != 4);
    again.press(GameRunner.SOFT_LEFT);
    int stopped = again.getInt("GameConfig.outfitSlot");
    Thread.sleep(3500);
    assertEquals(stopped, again.getInt("GameConfig.outfitSlot"));
  }

  /** A field that takes digits takes the 0 key's zero at the start, where it takes no space. */
  @Test
  public void aFieldForDigitsTakesAZeroAtTheStart() throws Exception {
    TextField field = new TextField(new Rect(0, 0, 100, 20), (byte)4, 8, 4 | 2, true, (byte)0);
    field.setInputActive(true);
    // Key 0 is marked down before the event is handled.
    KeyRegistry.setKeyDown(0);
    field.handleEvent((byte)0);
    assertEquals(1, field.length);
    assertEquals("0", new String((byte[])GameRunner.field(TextField.class, "text").get(field), 0, 1));
  }
}
