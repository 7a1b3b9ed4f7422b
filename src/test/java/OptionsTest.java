/*
 * Checks the volume in the options screen: a level picked there is applied, stored as the first
 * byte of record 1 and in force after a restart; a reset brings that byte back to 2 and shows
 * dialog 12; and a sound's bytes are patched with a new volume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
  static byte storedVolume(GameRunner g) throws Exception {
    return ((RecordStore)g.get("RecordStoreManager.store")).getRecord(1)[0];
  }

  /**
   * A fresh game in options, where the volume selector confirmed the level reached with the arrow
   * and was closed again.
   */
  static GameRunner chooseVolume(int arrow, int level) throws Exception {
    // Each call starts a fresh game and stops the running one, while the record store files stay,
    // so a later start reads what this one wrote.
    GameRunner g = GameRunner.start();
    g.toMainMenu();
    g.open(1);
    g.waitForState(24);
    g.open(0);
    g.waitFor("the selector", () -> (Boolean)g.get("GameConfig.volumeSelectOpen"));
    g.press(arrow);
    g.waitFor("the level", () -> g.getInt("GameConfig.volumeChoice") == level);
    // The left bar shows 43 while the level is only picked and -1 once it is applied.
    assertEquals(43, g.getInt("GameView.menuBar.leftValue"));
    g.press(GameRunner.SOFT_LEFT);
    g.waitFor("the level applied", () -> g.getInt("SoundPlayer.volumeLevel") == level);
    assertEquals(-1, g.getInt("GameView.menuBar.leftValue"));
    assertEquals(level, storedVolume(g));
    g.press(GameRunner.SOFT_RIGHT);
    g.waitFor("the selector to close", () -> !(Boolean)g.get("GameConfig.volumeSelectOpen"));
    return g;
  }

  @Test
  public void volumeChosenInOptionsIsStoredAndInForceAfterARestart() throws Exception {
    // One RIGHT reaches level 3 and one LEFT level 1, so both start from 2, the value the reset
    // below writes back.
    GameRunner g = chooseVolume(GameRunner.RIGHT, 3);
    g.press(GameRunner.SOFT_RIGHT);
    g.waitForState(4);

    GameRunner again = GameRunner.start();
    again.waitForState(26);
    assertEquals(3, again.getInt("SoundPlayer.volumeLevel"));
  }

  @Test
  public void resetClearsTheStoredDataAndSaysSo() throws Exception {
    GameRunner g = chooseVolume(GameRunner.LEFT, 1);
    g.open(1);
    g.waitForState(8);
    // The first opening of the reset is declined with SOFT_RIGHT and the stored level stays 1; the
    // second is accepted with SOFT_LEFT.
    g.press(GameRunner.SOFT_RIGHT);
    g.waitFor("the dialog to close", () -> g.state() == 24);
    assertEquals(1, storedVolume(g));
    g.open(1);
    g.waitForState(8);
    g.press(GameRunner.SOFT_LEFT);
    g.waitFor("dialog 12", () -> g.state() == 8 && g.getInt("GameConfig.dialogId") == 12);
    assertEquals(2, storedVolume(g));
    g.press(GameRunner.SOFT_RIGHT);
    g.waitFor("the options", () -> g.state() == 24);
  }

  /** The volume is written after each controller-7 prefix; every other byte, the last too, stays. */
  @Test
  public void aSoundAtANewVolumeKeepsItsOtherBytes() throws Exception {
    // After the prefix 0xB0 7 only the next byte, 100, becomes 35, and transcode returns true.
    PatchedByteStream sound = new PatchedByteStream(new byte[] {(byte)0xB0, 7, 100, 1, 2, 3});
    assertTrue(sound.transcode(35));
    assertArrayEquals(new byte[] {(byte)0xB0, 7, 35, 1, 2, 3}, sound.buffer);
  }
}
