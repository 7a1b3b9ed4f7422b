import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
  static int type(GameRunner g, int slot) throws Exception {
    // Slot 0 holds the look; slot 6 holds the accessory.
    return (Integer)GameRunner.call(g.get("BitBuffer.instance"), "getType", slot);
  }

  /** Closes dialog id with the left soft key once it is open. */
  static void dialog(GameRunner g, int id) throws Exception {
    g.waitFor("dialog " + id, () -> g.state() == 8 && g.getInt("GameConfig.dialogId") == id);
    g.press(GameRunner.SOFT_LEFT);
    // Waits until the dialog is gone, so the next step does not act on it.
    g.waitFor("dialog " + id + " to close", () -> g.state() != 8);
  }

  /** From the main menu: a new story, through the phase intro to the character view. */
  static GameRunner toCharacterView(GameRunner g) throws Exception {
    g.open(0);
    g.waitForState(6);
    g.open(0);
    dialog(g, 2);
    g.waitForState(10);
    dialog(g, 1);
    return g;
  }

  /** From the character view: keeps the look, on to phase 1's first side (state 39). */
  static void toDressing(GameRunner g) throws Exception {
    // Three confirms lead from the character view to state 11.
    for (int i = 0; i < 3; i++) g.press(GameRunner.SOFT_LEFT);
    g.waitForState(11);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(39);
    // Either the model appears or dialog 3 opens first; the dialog is closed only when it opened.
    g.waitFor("the model on her stand", () -> g.state() == 8
        || (Boolean)g.call("ItemManager", "isVisible", (Integer)g.call("ItemManager", "indexOf", 19)));
    if (g.state() == 8) dialog(g, 3);
  }

  /** From a dressing side: confirms the outfit, through the check and summary to the score (15). */
  static int toScore(GameRunner g) throws Exception {
    // Each screen is confirmed in turn: state 13, then the detail view, state 14, and the score
    // screen 15.
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(13);
    g.press(GameRunner.SOFT_LEFT);
    g.waitFor("the detail view", () -> (Boolean)g.get("GameConfig.detailView"));
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(14);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(15);
    return g.getInt("GameLogic.total");
  }

  /** From the score (15): through the details to the reward, until its tally has ended. */
  static void toRewarded(GameRunner g) throws Exception {
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(18);
    // Two confirms lead from state 18 to state 19.
    g.press(GameRunner.SOFT_LEFT);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(19);
    g.waitFor("the tally", () -> (Boolean)g.get("GameConfig.tallyDone"));
  }

  @Test
  public void aNewStoryReachesTheCharacterViewAndKeepsThePickedLook() throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    toCharacterView(g);
    assertEquals(1, type(g, 0));
    g.press(GameRunner.RIGHT);
    g.waitFor("the next look", () -> type(g, 0) == 2);
    int hair = type(g, 1);
    for (int i = 0; i < 3; i++) g.press(GameRunner.SOFT_LEFT);
    g.waitForState(11);
    assertEquals(2, type(g, 0));
    assertEquals(hair, type(g, 1));
  }

  @Test
  public void aMatchingOutfitScoresMoreTheRewardAddsItAndALeftStoryIsResumed() throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    toCharacterView(g);
    toDressing(g);
    int plain = toScore(g);
    // Leaving at the score screen goes through dialog 14 back to state 6.
    g.press(GameRunner.SOFT_RIGHT);
    dialog(g, 14);
    g.waitForState(6);

    g.open(0);
    g.waitForState(8);
    // With a story left, row 0 asks first. SOFT_RIGHT starts over at the character view, while
    // SOFT_LEFT resumes (dialog 13 below).
    g.press(GameRunner.SOFT_RIGHT);
    g.waitForState(10);
    toDressing(g);
    // Two DOWNs move to sides 40 and 41, and RIGHT puts an accessory of type 4 in slot 6.
    g.press(GameRunner.DOWN);
    g.waitForState(40);
    g.press(GameRunner.DOWN);
    g.waitForState(41);
    g.press(GameRunner.RIGHT);
    g.waitFor("an accessory of phase 1", () -> type(g, 6) == 4);
    int matching = toScore(g);
    assertTrue(matching + " > " + plain, matching > plain);

    int points = g.getInt("GameLogic.score"), money = g.getInt("GameLogic.money");
    toRewarded(g);
    assertEquals(points + matching, g.getInt("GameLogic.score"));
    // The reward adds the total to the score, and 250 percent of it, rounded down, to the money: 7
    // gives 17.
    assertEquals(money + matching * 250 / 100, g.getInt("GameLogic.money"));
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(9);
    assertEquals(2, g.getInt("GameConfig.phase"));

    g.waitForState(20);
    g.waitFor("the shop's item", () -> ((short[])g.get("ItemManager.frames"))[(Integer)g.call("ItemManager", "indexOf", 44)] == 9);
    g.press(GameRunner.SOFT_RIGHT);
    g.waitForState(39);
    // Leaving from the dressing stores phase 2 and the score. The restart below resumes from them
    // at state 39.
    g.press(GameRunner.SOFT_RIGHT);
    dialog(g, 14);
    g.waitForState(6);
    int score = g.getInt("GameLogic.score");

    GameRunner again = GameRunner.start();
    again.toMainMenu();
    again.open(0);
    again.waitForState(6);
    again.open(0);
    dialog(again, 13);
    again.waitForState(39);
    assertEquals(2, again.getInt("GameConfig.phase"));
    assertEquals(score, again.getInt("GameLogic.score"));
  }

  static byte[] drawOrder(Object model) throws Exception {
    return (byte[])GameRunner.field(model.getClass(), "slotOrder").get(model);
  }

  /** The model's draw order holds each slot once, also when all seven places are taken. */
  @Test
  public void theModelsDrawOrderHoldsEachSlotOnce() throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    Object model = g.cls("BitBuffer").getConstructor(byte.class).newInstance((byte)1);
    // A new model has only slot 0 in its order; -1 marks an empty place.
    assertArrayEquals(new byte[] {0, -1, -1, -1, -1, -1, -1}, drawOrder(model));
    // A top of type 3 or lower hides the skirt (slot 4) and puts slots 5 and 6 on top.
    GameRunner.run(model, "loadSlots", new byte[] {0, 2, 3, 4, 5, 6, 1});
    GameRunner.run(model, "setItem", 3, 0);
    assertArrayEquals(new byte[] {0, 2, 3, 1, 5, 6, -1}, drawOrder(model));
    // Slot 5 appears twice, so all seven places are filled and addSlot(6) returns -1.
    GameRunner.run(model, "loadSlots", new byte[] {0, 1, 2, 3, 4, 5, 5});
    assertEquals(-1, GameRunner.run(model, "addSlot", 6));
  }
}
