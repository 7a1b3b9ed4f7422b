/*
 * Plays a story to its end through a shop, an exam, two more dressed phases and a timed final
 * round, then enters a name into the high score table and reads it back after a restart. Helpers
 * take a dressing side to the next phase and leave later shops without buying. A second test calls
 * GameLogic.startSetB ten times to check each exam draws seven different questions, none from its
 * history before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StoryEndTest {
  static int frame(GameRunner g, int layer) throws Exception {
    // Unlike QuestionnaireTest.frame, a missing layer makes the negative slot throw; waitFor
    // retries on such exceptions until it times out.
    return ((short[])g.get("ItemManager.frames"))[(Integer)g.call("ItemManager", "indexOf", layer)];
  }

  /** From a dressing side: the outfit as it is, through the score and the reward to the next phase. */
  static void judged(GameRunner g) throws Exception {
    StoryTest.toScore(g);
    StoryTest.toRewarded(g);
    g.press(GameRunner.SOFT_LEFT);
  }

  /** From the shop, without buying, to the phase's dressing and on to the next phase. */
  static void shopAndDress(GameRunner g) throws Exception {
    g.waitForState(20);
    g.waitFor("the shop's item", () -> frame(g, 44) == 9);
    // If an item was bought, leaving the shop opens dialog 20, which is closed before the
    // dressing.
    if ((Boolean)g.get("GameConfig.itemBought")) {
      g.press(GameRunner.SOFT_RIGHT);
      StoryTest.dialog(g, 20);
    } else g.press(GameRunner.SOFT_RIGHT);
    g.waitForState(39);
    g.waitFor("the model on her stand", () -> (Boolean)g.call("ItemManager", "isVisible", (Integer)g.call("ItemManager", "indexOf", 19)));
    judged(g);
  }

  /** Answers the exam question shown with answer k, and goes on past its explanation. */
  static void examAnswer(GameRunner g, int k) throws Exception {
    QuestionnaireTest.answer(g, k);
    // The explanation is the last frame of layer 4, its count taken from GameData, with 30 on the
    // left bar.
    g.waitFor("the explanation", () -> frame(g, 4) == GameRunner.frames(g, 4) - 1 && g.getInt("GameView.menuBar.leftValue") == 30);
    g.press(GameRunner.SOFT_LEFT);
  }

  @Test
  public void shopExamFinalRoundRivalsAndTheTable() throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    // Seeds two rows as name bytes then a score, low byte first: "a......." with 200 and
    // "b......." with 10, so a final score between them goes to row 1.
    byte[][] slots = (byte[][])g.get("RecordStoreManager.highScores");
    for (int i = 0; i < 2; i++) {
      System.arraycopy(new byte[] {(byte)('a' + i), '.', '.', '.', '.', '.', '.', '.', (byte)(200 - 190 * i), 0}, 0, slots[i], 0, 10);
    }
    StoryTest.toCharacterView(g);
    StoryTest.toDressing(g);
    judged(g);

    g.waitForState(20);
    g.waitFor("the shop's item", () -> frame(g, 44) == 9);
    // The first item is bought; RIGHT then steps to an item dearer than the money left, and trying
    // to buy it only shows notice 76 with the money unchanged.
    int money = g.getInt("GameLogic.money"), price = (Integer)g.call("GameLogic", "currentPrice");
    assertTrue(money >= price);
    g.press(GameRunner.SOFT_LEFT);
    g.waitFor("the purchase", () -> g.getInt("GameLogic.money") == money - price && !(Boolean)g.get("GameView.inputBlocked"));
    int left = money - price;
    while ((Integer)g.call("GameLogic", "currentPrice") <= left) g.press(GameRunner.RIGHT);
    g.press(GameRunner.SOFT_LEFT);
    FreeDressingTest.notice(g, 76);
    assertEquals(left, g.getInt("GameLogic.money"));
    shopAndDress(g);

    StoryTest.dialog(g, 8);
    assertEquals(17, g.state());
    int points = g.getInt("GameLogic.score");
    // Answer 0 on the first four questions and answer 1 on the last three must add 12 points.
    for (int q = 0; q < 7; q++) examAnswer(g, q < 4 ? 0 : 1);
    g.waitFor("dialog 15", () -> g.state() == 8 && g.getInt("GameConfig.dialogId") == 15);
    assertEquals(points + 12, g.getInt("GameLogic.score"));
    StoryTest.dialog(g, 15);

    // Two more phases, each from state 9 through the shop and a dressing.
    g.waitForState(9);
    shopAndDress(g);
    g.waitForState(9);
    shopAndDress(g);

    StoryTest.dialog(g, 32);
    assertEquals(32, g.state());
    // The final round in state 32 ends by itself in dialog 22, so the wait is a minute instead of
    // the usual 20 seconds.
    g.waitFor("the round's end", 60000, () -> g.state() == 8 && g.getInt("GameConfig.dialogId") == 22);
    assertEquals(true, g.get("GameConfig.gameMenuUnlocked"));
    g.waitFor("its confirm", () -> g.getInt("GameView.menuBar.leftValue") == 30);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(28);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(29);
    int score = g.getInt("GameLogic.score");
    assertTrue(score > 10 && score < 200);
    // Since the score is between the seeded 200 and 10, its row is 1.
    assertEquals(1, g.getInt("GameConfig.highScoreRow"));
    g.waitFor("the name field", () -> (Boolean)g.get("GameConfig.nameEntryOpen"));
    g.press(GameRunner.SOFT_LEFT);
    FreeDressingTest.notice(g, 62);
    g.type("zoe");
    g.press(GameRunner.SOFT_LEFT);
    g.waitFor("the name saved", () -> !(Boolean)g.get("GameConfig.nameEntryOpen"));
    byte[] row = ((RecordStore)g.get("RecordStoreManager.store")).getRecord(1);
    // Row 1 of the table in record 1 starts at 2 + 56 + 10 * 39 + 10 = 458; bytes 8 and 9 of the
    // row hold the score low byte first, and the byte after the row holds the seeded 'b', now
    // moved down a row.
    int at = 2 + 56 + 10 * 39 + 10;
    assertEquals("zoe", new String(row, at, 3));
    assertEquals(score, (row[at + 8] & 255) | (row[at + 9] & 255) << 8);
    assertEquals('b', row[at + 10]);
    g.press(GameRunner.SOFT_RIGHT);
    g.waitForState(6);

    // After a restart the table, reached from the game menu through states 35 and 29, shows the
    // name in text 1 and the score in text 6.
    GameRunner again = GameRunner.start();
    again.toMainMenu();
    again.open(0);
    again.waitForState(6);
    again.open(4);
    again.waitForState(35);
    again.open(2);
    again.waitForState(29);
    String[] table = GameMenuTest.texts(again, 54);
    assertTrue(table[1], table[1].startsWith("zoe"));
    assertEquals("" + score, table[6]);
  }

  /** The exam draws seven of its questions each time it starts, however often, none of the last ones. */
  @Test(timeout = 20000)
  public void theExamDrawsNewQuestionsEachTimeItStarts() throws Exception {
    // Calls GameLogic directly, without a running MIDlet, ten times in a row so each draw meets
    // the history the earlier ones left.
    LcgRandom.reset();
    for (int start = 0; start < 10; start++) {
      // The history before this draw, empty when there is none yet.
      short[] before = GameLogic.historyShort == null ? new short[0] : GameLogic.historyShort.clone();
      GameLogic.startSetB();
      // A set of the drawn ids with seven members means all seven are different.
      assertEquals(7, new java.util.HashSet<>(java.util.Arrays.asList(box(GameLogic.candidates))).size());
      for (short drawn : GameLogic.candidates) {
        // A question id is 436 plus a multiple of 7 below 50 * 7, so one of 50 ids from 436 to
        // 779.
        assertTrue(drawn + " is a question", drawn >= 436 && drawn < 436 + 50 * 7 && (drawn - 436) % 7 == 0);
        for (short old : before) assertTrue(drawn != old);
      }
    }
  }

  /**
   * Boxes the shorts so Arrays.asList gives a list of the ids, not a one-element list holding the
   * array.
   */
  static Short[] box(short[] a) {
    Short[] r = new Short[a.length];
    for (int i = 0; i < a.length; i++) r[i] = a[i];
    return r;
  }
}
