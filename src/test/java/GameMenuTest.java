/*
 * Tests the game menu, state 35, on a fresh game where the unlock flag (and optionally high score
 * rows) is written directly and saved before the menu is opened. Helpers start a timed or free
 * round at a chosen level, quit through dialog 4, read the text labels of an animation type, and
 * move the puzzle cursor. Tests cover the round settings for each mode and level, scoring in a
 * timed round, solving a puzzle and running out of time, the high score table, and the outfit the
 * puzzle pictures for a chosen random seed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest {
  /**
   * A fresh game in the game menu. The story's final round, which opens the menu, is stood in for
   * by what its end does: the flag stored in the record store (and, when given, high scores).
   */
  static GameRunner toGameMenu(String... scores) throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    byte[][] slots = (byte[][])g.get("RecordStoreManager.highScores");
    for (int i = 0; i < scores.length; i++) {
      String[] s = scores[i].split(" ");
      // Each row is the name padded or cut to 8 bytes with dots, then the score as a little-endian
      // u16 in bytes 8 and 9; for "ann 300" that is "ann....." with bytes 44 and 1.
      byte[] row = (s[0] + "........").substring(0, 8).getBytes();
      System.arraycopy(row, 0, slots[i], 0, 8);
      slots[i][8] = (byte)Integer.parseInt(s[1]);
      slots[i][9] = (byte)(Integer.parseInt(s[1]) >> 8);
    }
    // The flag is set, stored and saved before the menu is opened.
    g.set("GameConfig", "gameMenuUnlocked", true);
    g.call("GameLogic", "storeFlags");
    g.call("RecordStoreManager", "saveRecords");
    g.open(0);
    g.waitForState(6);
    g.open(4);
    g.waitForState(35);
    return g;
  }

  static void quit(GameRunner g, int state) throws Exception {
    // Presses SOFT_RIGHT until dialog 4 shows, answers it, then waits for the given state.
    g.pressUntil(GameRunner.SOFT_RIGHT, "dialog 4", () -> g.state() == 8 && g.getInt("GameConfig.dialogId") == 4);
    StoryTest.dialog(g, 4);
    g.waitForState(state);
  }

  /** In the mode select, picks the timed (or free) mode and a level, and starts the round. */
  static void startRound(GameRunner g, boolean timed, int level) throws Exception {
    g.open(0);
    g.waitForState(34);
    // Presses UP for timed or DOWN for free only when the current mode differs.
    if (timed != (Boolean)g.get("GameConfig.timedRound")) g.press(timed ? GameRunner.UP : GameRunner.DOWN);
    g.waitFor("the mode", () -> (Boolean)g.get("GameConfig.timedRound") == timed);
    g.press(GameRunner.SOFT_LEFT);
    // Frame 1 of animation type 65 marks the timed levels and frame 2 the free ones.
    g.waitFor("the levels", () -> StoryEndTest.frame(g, 65) == (timed ? 1 : 2));
    // The loop below presses RIGHT or LEFT until this level field holds the wanted level.
    String field = timed ? "GameLogic.timedLevel" : "GameLogic.freeLevel";
    while (g.getInt(field) != level) g.press(g.getInt(field) < level ? GameRunner.RIGHT : GameRunner.LEFT);
    g.press(GameRunner.SOFT_LEFT);
    // The round may be preceded by dialog 32, which is answered before waiting for state 32.
    g.waitFor("the round", () -> g.state() == 32 || g.state() == 8 && g.getInt("GameConfig.dialogId") == 32);
    if (g.state() == 8) StoryTest.dialog(g, 32);
    g.waitForState(32);
  }

  @Test
  public void eachModeAndLevelCanBeChosenAndStarted() throws Exception {
    GameRunner g = toGameMenu();
    // Round lengths per level, checked within 1 because the clock may tick before it is read.
    int[] durations = {40, 30, 20};
    for (int level = 0; level < 3; level++) {
      startRound(g, true, level);
      assertEquals(durations[level], g.getInt("GameLogic.clock"), 1);
      quit(g, 35);
      startRound(g, false, level);
      assertEquals(new int[] {14, 21, 28}[level], g.getInt("GameLogic.rounds"));
      quit(g, 35);
      g.open(1);
      g.waitForState(34);
      assertEquals(true, g.get("GameConfig.puzzleMode"));
      while (g.getInt("GameLogic.puzzleLevel") != level) g.press(GameRunner.RIGHT);
      g.press(GameRunner.SOFT_LEFT);
      g.waitForState(33);
      FreeDressingTest.notice(g, 0);
      // Puzzle times per level, checked within 3.
      assertEquals(new int[] {60, 90, 150}[level], g.getInt("GameLogic.puzzleTime"), 3);
      quit(g, 35);
    }
  }

  @Test
  public void aHitInATimedRoundScoresAndTheEndStoresTheBest() throws Exception {
    GameRunner g = toGameMenu();
    startRound(g, true, 2);
    // Presses SELECT only while rowFront[3] holds a value other than the three the condition rules
    // out and type 60 is paused, until a score is made or the clock reaches 2.
    while (g.getInt("GameLogic.roundScore") == 0 && g.getInt("GameLogic.clock") > 2) {
      int[] upper = (int[])g.get("GameLogic.rowFront");
      if (upper[3] != -1 && upper[3] != 65644 && upper[3] != 262251 && (Boolean)g.call("ItemManager", "isPaused", 60)) g.press(GameRunner.SELECT);
      else Thread.sleep(30);
    }
    int points = g.getInt("GameLogic.roundScore");
    assertTrue(points == 3 || points == 1);
    // Waits up to 40 seconds for the round to end in dialog 28; the best score must then be stored
    // under readPair(2, 1).
    g.waitFor("the round's end", 40000, () -> g.state() == 8);
    assertEquals(28, g.getInt("GameConfig.dialogId"));
    int best = g.getInt("GameLogic.roundScore");
    assertEquals(best, g.call("GameLogic", "readPair", 2, 1));
  }

  @Test
  public void aSolvedPuzzleGivesItsDialogAndOneRunOutGivesDialog26() throws Exception {
    GameRunner g = toGameMenu();
    g.open(1);
    g.waitForState(34);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(33);
    FreeDressingTest.notice(g, 0);
    Object puzzle = ((Object[])g.get("GameView.overlays"))[0];
    int[][] tiles = (int[][])GameRunner.field(puzzle.getClass(), "tiles").get(puzzle);
    int n = tiles.length;
    // Solves the puzzle in row-major order: tile value p is searched from cell 0, marked, and
    // swapped into cell p; earlier cells already hold their own values, so the search finds it at
    // p or later. With n 3, cell 4 is row 1, column 1.
    for (int p = 0; p < n * n; p++) {
      if (tiles[p / n][p % n] == p) continue;
      int at = 0;
      while (tiles[at / n][at % n] != p) at++;
      int q = at;
      java.lang.reflect.Field marked = GameRunner.field(puzzle.getClass(), "markedCell");
      moveTo(g, puzzle, n, q);
      // Presses repeat until the mark or the swap shows, so a missed press does not stop the test.
      g.pressUntil(GameRunner.SOFT_LEFT, "the mark", () -> (Integer)marked.get(puzzle) == q);
      moveTo(g, puzzle, n, p);
      g.pressUntil(GameRunner.SOFT_LEFT, "the swap", () -> (Integer)marked.get(puzzle) == -1);
    }
    g.waitFor("dialog 24", () -> g.state() == 8 && g.getInt("GameConfig.dialogId") == 24);
    // Leaving dialog 24 returns to the puzzle at level 0, where the time is left to run out into
    // dialog 26, waited for up to 80 seconds.
    g.press(GameRunner.SOFT_RIGHT);
    g.waitForState(33);
    assertEquals(0, g.getInt("GameLogic.puzzleLevel"));
    g.waitFor("dialog 26", 80000, () -> g.state() == 8 && g.getInt("GameConfig.dialogId") == 26);
  }

  /** The texts of animation type t's labels, in their order. */
  static String[] texts(GameRunner g, int t) throws Exception {
    // Finds the slot of type t in ItemManager and reads that slot's layer array up to its
    // layerCounts entry, keeping only TextLabel texts.
    int slot = (Integer)g.call("ItemManager", "indexOf", t);
    Object[] layer = ((Object[][])g.get("GameView.layers"))[slot];
    java.util.List<String> r = new java.util.ArrayList<>();
    for (int i = 0; i < ((int[])g.get("GameView.layerCounts"))[slot]; i++) {
      if (layer[i].getClass().getName().equals("TextLabel")) r.add(new String((byte[])GameRunner.field(layer[i].getClass(), "text").get(layer[i])));
    }
    return r.toArray(new String[0]);
  }

  /**
   * Moves to the cell's row by DOWN presses, then to its column by RIGHT presses.
   */
  static void moveTo(GameRunner g, Object puzzle, int n, int cell) throws Exception {
    java.lang.reflect.Field f = GameRunner.field(puzzle.getClass(), "cursor");
    while ((Integer)f.get(puzzle) / n != cell / n) g.press(GameRunner.DOWN);
    while ((Integer)f.get(puzzle) % n != cell % n) g.press(GameRunner.RIGHT);
  }

  @Test
  public void theTableShowsTheStoredScoresInOrderWithTheirNames() throws Exception {
    GameRunner g = toGameMenu("ann 300", "bea 120");
    g.open(2);
    g.waitForState(29);
    String[] shown = texts(g, 54);
    assertTrue(shown[0], shown[0].startsWith("ann"));
    assertTrue(shown[1], shown[1].startsWith("bea"));
    // The third row was not filled, so it shows dots; the scores of the first two rows follow at
    // index 5 and 6.
    assertTrue(shown[2], shown[2].startsWith("....."));
    assertEquals("300", shown[5]);
    assertEquals("120", shown[6]);
    g.press(GameRunner.SOFT_RIGHT);
    g.waitForState(35);
  }

  /** The puzzle can picture any usable saved outfit, also one that follows an empty slot. */
  @Test
  public void thePuzzlePicturesThePickedSavedOutfit() throws Exception {
    GameRunner g = toGameMenu();
    byte[][] entries = (byte[][])g.get("RecordStoreManager.outfits");
    // Gives entry 9 a name byte and byte 8 set to 1, making it usable after empty slots 4 to 8.
    entries[9][0] = 'a';
    entries[9][8] = 1;
    // Slots 0 to 3 and 9 are usable; a seed whose next four draws all pick slot 9.
    int choices = GameRunner.frames(g, 62) + 5;
    long seed = 0;
    for (boolean all = false; !all; seed++) {
      long s = seed;
      all = true;
      for (int i = 0; i < 4; i++) {
        s = s * 25214903917L + 11L & 281474976710655L;
        all &= ((int)(s >>> 16) & 255) % choices == choices - 1;
      }
    }
    g.open(1);
    g.waitForState(34);
    // The loop increments seed once more after the match, so the matching seed is seed - 1.
    g.set("LcgRandom", "seed", seed - 1);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(33);
    assertEquals(9, g.getInt("GameConfig.outfitSlot"));
  }
}
