import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PauseTest {
  static Object answerText(GameRunner g) throws Exception {
    // Layer 4, sprite 1 is the label showing the chosen answer.
    Object label = g.call("GameView", "getSpriteAt", 4, 1);
    return GameRunner.field(label.getClass(), "text").get(label);
  }

  /** Resume (the first entry) returns to the same question, with the same answer shown. */
  static void resume(GameRunner g, byte[] answer) throws Exception {
    // The questionnaire was left at question 1, answer 2, with the answers frame (6) shown.
    g.waitForState(16);
    g.press(GameRunner.SOFT_LEFT);
    g.waitFor("the questionnaire", () -> g.state() == 7);
    assertEquals(1, g.getInt("GameLogic.questionIndex"));
    assertEquals(2, g.getInt("GameLogic.answerIndex"));
    assertArrayEquals(answer, (byte[])answerText(g));
    assertEquals(6, QuestionnaireTest.frame(g));
  }

  @Test
  public void starOrHidingOpensThePauseMenuAndResumeReturnsAsItWas() throws Exception {
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    // '*' does nothing on the main menu; after 500 ms the state is still 4.
    g.press(GameRunner.STAR);
    Thread.sleep(500);
    assertEquals(4, g.state());
    QuestionnaireTest.toQuestionnaire(g);
    QuestionnaireTest.answer(g, 0);
    g.waitFor("the second question", () -> QuestionnaireTest.frame(g) == 5);
    // DOWN shows the answers, then two RIGHTs reach answer 2.
    g.press(GameRunner.DOWN);
    g.press(GameRunner.RIGHT);
    g.press(GameRunner.RIGHT);
    g.waitFor("answer 2", () -> g.getInt("GameLogic.answerIndex") == 2);
    // A copy, so the check after resuming compares against the text as it was before the pause.
    byte[] answer = ((byte[])answerText(g)).clone();

    // '*' is pressed again until the menu opens: a press can be lost while the screen is busy,
    // as on the other busy screens.
    g.pressUntil(GameRunner.STAR, "the pause menu", () -> g.state() == 16);
    g.waitForState(16);
    // The second entry's return state is 7; UP goes back to Resume.
    g.press(GameRunner.DOWN);
    g.waitFor("the second entry", () -> g.getInt("GameConfig.pauseReturnState") == 7);
    g.press(GameRunner.UP);
    resume(g, answer);

    Object view = g.get("GameView.instance");
    // The platform's hide-then-show sequence must open the pause menu just as '*' does.
    view.getClass().getMethod("hideNotify").invoke(view);
    view.getClass().getMethod("showNotify").invoke(view);
    resume(g, answer);
  }

  /** The pause menu keeps the key queue as it was: keys read before it are not read again. */
  @Test
  public void theKeyQueueRestoredAfterAPauseHoldsNoReadKeys() throws Exception {
    // Keys 1 to 3 are queued and read after the save. After the restore the queue is empty, and
    // pollQueue gives -1.
    KeyRegistry.saveState();
    for (int key = 1; key <= 3; key++) KeyRegistry.setKeyDown(key);
    for (int key = 1; key <= 3; key++) assertEquals(key, KeyRegistry.pollQueue());
    KeyRegistry.restoreState();
    assertEquals(-1, KeyRegistry.pollQueue());
  }
}
