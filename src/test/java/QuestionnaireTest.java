/*
 * Plays the questionnaire from the main menu; its helpers read the frame layer 4 shows, enter past
 * the help dialog, and pick and confirm an answer, and PauseTest and StoryEndTest use them too.
 * The test checks that going back undoes a scored answer and that fifteen answers end on a text
 * picked by the points.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuestionnaireTest {
  /** The frame that layer 4 (the questions) shows. */
  static int frame(GameRunner g) throws Exception {
    // indexOf gives the slot of layer 4, negative when the layer is not there, in which case this
    // returns -1 instead of indexing frames.
    int slot = (Integer)g.call("ItemManager", "indexOf", 4);
    return slot < 0 ? -1 : ((short[])g.get("ItemManager.frames"))[slot];
  }

  /** From the main menu into the questionnaire, past its help dialog. */
  static GameRunner toQuestionnaire(GameRunner g) throws Exception {
    g.open(0);
    g.waitForState(6);
    g.open(2);
    g.waitForState(8);
    assertEquals(7, g.getInt("GameConfig.dialogId"));
    g.press(GameRunner.SOFT_LEFT);
    g.waitFor("the first question", () -> g.state() == 7 && frame(g) == 5);
    return g;
  }

  /** Picks answer k of the question shown and confirms it. */
  static void answer(GameRunner g, int k) throws Exception {
    int question = g.getInt("GameLogic.questionIndex");
    // Frame 5 shows the question and frame 6 its answers; each RIGHT must raise answerIndex by one
    // before the next, so a lost press fails in waitFor instead of picking the wrong answer.
    g.waitFor("the question", () -> frame(g) == 5);
    g.press(GameRunner.DOWN);
    g.waitFor("the answers", () -> frame(g) == 6);
    for (int i = 1; i <= k; i++) {
      g.press(GameRunner.RIGHT);
      int n = i;
      g.waitFor("answer " + n, () -> g.getInt("GameLogic.answerIndex") == n);
    }
    g.press(GameRunner.SOFT_LEFT);
    // The last answer leaves state 7 instead of raising questionIndex, so either ends the wait.
    g.waitFor("the next question", () -> g.getInt("GameLogic.questionIndex") == question + 1 || g.state() != 7);
  }

  @Test
  public void fifteenAnswersPickTheClosingTextAndBackTakesAScoreOff() throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    toQuestionnaire(g);
    answer(g, 0);
    // Answer 0 of the first question is worth 3 points, and SOFT_RIGHT on the next question takes
    // them off again.
    assertEquals(3, g.getInt("GameLogic.answerPoints"));
    g.waitFor("the second question", () -> frame(g) == 5);
    g.press(GameRunner.SOFT_RIGHT);
    g.waitFor("the first question again", () -> g.getInt("GameLogic.questionIndex") == 0);
    assertEquals(0, g.getInt("GameLogic.answerPoints"));
    // Answer 2 on each of the 15 questions gives 15 points in all, and these lead to message 434.
    for (int q = 0; q < 15; q++) answer(g, 2);
    g.waitForState(5);
    assertEquals(15, g.getInt("GameLogic.answerPoints"));
    assertEquals(434, g.getInt("GameConfig.messageText"));
    g.press(GameRunner.SOFT_RIGHT);
    g.waitForState(6);
  }
}
