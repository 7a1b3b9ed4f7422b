import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
  @Test
  public void startsLoadsChoosesVolumeAndReachesTheMainMenu() throws Exception {
    GameRunner g = GameRunner.start();
    g.waitForState(26);
    g.waitFor("the volume choice", () -> (Boolean)g.get("GameConfig.blink"));
    g.press(GameRunner.LEFT);
    g.press(GameRunner.SOFT_LEFT);
    g.waitForState(3);
    g.waitForState(4);
    assertEquals(1, g.getInt("SoundPlayer.volumeLevel"));
    assertEquals(1, ((RecordStore)g.get("RecordStoreManager.store")).getRecord(1)[0]);
  }
}
