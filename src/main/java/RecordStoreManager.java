/*
 * Keeps all saved data in one record of a MIDP record store as a fixed 510-byte array, and holds
 * its parts in static fields that GameLogic reads and changes. init opens the store; on first run
 * it fills the record from defaults, and otherwise it parses the record into the fields. Changes
 * to the fields reach the store only through saveRecords, which rewrites the whole record.
 * writeRecord and loadRecords must walk the fields in the same order and sizes.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {
   public static RecordStore store;
   public static byte volumeLevel;
   public static byte gameMenuFlag;
   public static byte[] history;
   /**
    * Ten 39-byte entries in GameLogic.storeEntry's layout.
    */
   public static byte[][] outfits = new byte[10][];
   /**
    * Five 10-byte slots: 8 name bytes, then a little-endian value.
    */
   public static byte[][] highScores = new byte[5][];
   /**
    * timedBests and freeBests each hold three 2-byte little-endian values, read by
    * GameLogic.readPair.
    */
   public static byte[] timedBests;
   public static byte[] freeBests;

   public static void init() {
      try {
         // Opened with create set, so a missing store is made on first run.
         store = RecordStore.openRecordStore("AMAHON", true);
         if (store.getNumRecords() < 1) {
            // 510 bytes = 1 volumeLevel + 1 gameMenuFlag + 56 history + 10*39 outfits + 5*10
            // highScores + 6 timedBests + 6 freeBests.
            byte[] rec = new byte[510];
            // Defaults are set first because writeRecord reads every field and would otherwise
            // find null arrays.
            reset();
            writeRecord(rec);
            // The first record added to a new store gets id 1, the id that loadRecords and
            // saveRecords use.
            store.addRecord(rec, 0, 510);
         } else {
            loadRecords();
         }
      } catch (Exception ex) {
         // Any exception stops here and is not passed to the caller.
         new StringBuffer().append("EXCEPTION : CRMSManager.init() : ").append(ex.toString()).toString();
      }
   }

   public static void reset() {
      int i;
      for (i = 0; i < outfits.length; i++) {
         outfits[i] = new byte[39];
         outfits[i][0] = -1;
      }
      volumeLevel = 2;
      SoundPlayer.volumeLevel = 2;
      gameMenuFlag = 0;
      GameConfig.gameMenuUnlocked = false;
      resetHistory();
      for (i = 0; i < highScores.length; i++) {
         highScores[i] = new byte[10];
         // A first byte of -1 marks a slot as empty; addHighScore stops counting filled slots at
         // the first one.
         highScores[i][0] = -1;
      }
      timedBests = new byte[6];
      for (i = 0; i < timedBests.length; i++) {
         timedBests[i] = 0;
      }
      freeBests = new byte[6];
      for (i = 0; i < freeBests.length; i++) {
         freeBests[i] = 0;
      }
   }

   public static void resetHistory() {
      history = new byte[56];
      // Mode byte -1 matches none of the modes that unpackState tests.
      history[0] = -1;
   }

   public static byte[] getHighScoreName(int slot) {
      byte[] key = new byte[8];
      System.arraycopy(highScores[slot], 0, key, 0, key.length);
      return key;
   }

   public static int getHighScoreValue(int slot) {
      byte[] val = new byte[2];
      System.arraycopy(highScores[slot], 8, val, 0, val.length);
      // The value is read as unsigned little-endian, 0 to 65535.
      return (val[0] & 0xFF) + ((val[1] & 0xFF) << 8);
   }

   private static void loadRecords() {
      try {
         // Reads the fields in writeRecord's order; a record shorter than 510 bytes throws, and
         // the later fields keep their old values.
         byte[] rec = store.getRecord(1);
         int idx = 0;
         volumeLevel = rec[idx++];
         gameMenuFlag = rec[idx++];
         history = new byte[56];
         for (int i = 0; i < history.length; i++) {
            history[i] = rec[idx++];
         }
         for (int i = 0; i < 10; i++) {
            outfits[i] = new byte[39];
            for (int j = 0; j < 39; j++) {
               outfits[i][j] = rec[idx++];
            }
         }
         for (int i = 0; i < 5; i++) {
            highScores[i] = new byte[10];
            for (int j = 0; j < 10; j++) {
               highScores[i][j] = rec[idx++];
            }
         }
         timedBests = new byte[6];
         for (int i = 0; i < timedBests.length; i++) {
            timedBests[i] = rec[idx++];
         }
         freeBests = new byte[6];
         for (int i = 0; i < freeBests.length; i++) {
            freeBests[i] = rec[idx++];
         }
      } catch (Exception ex) {
         new StringBuffer().append("loadRecords : ").append(ex.toString()).toString();
      }
   }

   public static void saveRecords() {
      try {
         // The whole record is rebuilt and replaces record 1 on each call.
         byte[] rec = new byte[510];
         writeRecord(rec);
         store.setRecord(1, rec, 0, rec.length);
      } catch (Exception ex) {
         new StringBuffer().append("saveRecords : ").append(ex.toString()).toString();
      }
   }

   private static void writeRecord(byte[] rec) {
      int idx = 0;
      rec[idx++] = volumeLevel;
      rec[idx++] = gameMenuFlag;
      for (int i = 0; i < 56; i++) {
         rec[idx++] = history[i];
      }
      for (int i = 0; i < 10; i++) {
         for (int j = 0; j < 39; j++) {
            rec[idx++] = outfits[i][j];
         }
      }
      for (int i = 0; i < 5; i++) {
         for (int j = 0; j < 10; j++) {
            rec[idx++] = highScores[i][j];
         }
      }
      for (int i = 0; i < 6; i++) {
         rec[idx++] = timedBests[i];
      }
      for (int i = 0; i < 6; i++) {
         rec[idx++] = freeBests[i];
      }
   }
}
