import javax.microedition.rms.RecordStore;

/**
 * Holds all persisted data as static arrays and writes them as one 510-byte record, record id 1,
 * in a fixed field order.
 */
public final class RecordStoreManager {
   public static RecordStore store;
   public static byte version;
   public static byte flag;
   public static byte[] history;
   public static byte[][] entries = new byte[10][];
   public static byte[][] slots = new byte[5][];
   public static byte[] counters;
   public static byte[] totals;

   public static void init() {
      try {
         // Opens the store, creating it if absent; a store with no records gets defaults written
         // as its first record.
         store = RecordStore.openRecordStore("AMAHON", true);
         if (store.getNumRecords() < 1) {
            // 510 bytes = 1 version + 1 flag + 56 history + 10*39 entries + 5*10 slots + 6
            // counters + 6 totals.
            byte[] rec = new byte[510];
            // Defaults must be set before writeRecord, which reads every array and would fail on
            // nulls.
            reset();
            writeRecord(rec);
            store.addRecord(rec, 0, 510);
         } else {
            loadRecords();
         }
      } catch (Exception ex) {
         new StringBuffer().append("EXCEPTION : CRMSManager.init() : ").append(ex.toString()).toString();
      }
   }

   public static void reset() {
      int i;
      for (i = 0; i < entries.length; i++) {
         entries[i] = new byte[39];
         // A first byte of -1 marks an entry as empty.
         entries[i][0] = -1;
      }
      version = 2;
      SoundPlayer.volumeLevel = 2;
      flag = 0;
      GameConfig.moveFlag = false;
      resetHistory();
      for (i = 0; i < slots.length; i++) {
         slots[i] = new byte[10];
         // A first byte of -1 marks a slot as empty; addSlot stops counting filled slots at the
         // first one.
         slots[i][0] = -1;
      }
      counters = new byte[6];
      for (i = 0; i < counters.length; i++) {
         counters[i] = (byte)0;
      }
      totals = new byte[6];
      for (i = 0; i < totals.length; i++) {
         totals[i] = (byte)0;
      }
   }

   public static void resetHistory() {
      history = new byte[56];
      history[0] = -1;
   }

   public static byte[] getSlotKey(int slot) {
      byte[] key = new byte[8];
      // The first 8 bytes of a slot are its key; bytes 8 and 9 hold the value.
      System.arraycopy(slots[slot], 0, key, 0, key.length);
      return key;
   }

   public static int getSlotValue(int slot) {
      byte[] val = new byte[2];
      System.arraycopy(slots[slot], 8, val, 0, val.length);
      // Little-endian unsigned 16-bit value, so bytes {0x10, 0x01} give 16 + 256 = 272.
      return (val[0] & 0xFF) + ((val[1] & 0xFF) << 8);
   }

   /**
    * Reads fields in exactly the order writeRecord writes them; changing one order without the
    * other shifts every later field.
    */
   private static void loadRecords() {
      try {
         byte[] rec = store.getRecord(1);
         int idx = 0;
         version = rec[idx++];
         flag = rec[idx++];
         history = new byte[56];
         for (int i = 0; i < history.length; i++) {
            history[i] = rec[idx++];
         }
         for (int i = 0; i < 10; i++) {
            entries[i] = new byte[39];
            for (int j = 0; j < 39; j++) {
               entries[i][j] = rec[idx++];
            }
         }
         for (int i = 0; i < 5; i++) {
            slots[i] = new byte[10];
            for (int j = 0; j < 10; j++) {
               slots[i][j] = rec[idx++];
            }
         }
         counters = new byte[6];
         for (int i = 0; i < counters.length; i++) {
            counters[i] = rec[idx++];
         }
         totals = new byte[6];
         for (int i = 0; i < totals.length; i++) {
            totals[i] = rec[idx++];
         }
      } catch (Exception ex) {
         new StringBuffer().append("loadRecords : ").append(ex.toString()).toString();
      }
   }

   public static void saveRecords() {
      try {
         byte[] rec = new byte[510];
         writeRecord(rec);
         store.setRecord(1, rec, 0, rec.length);
      } catch (Exception ex) {
         new StringBuffer().append("saveRecords : ").append(ex.toString()).toString();
      }
   }

   /**
    * Layout must match loadRecords; rec needs at least 510 bytes, and all arrays must already have
    * their full sizes.
    */
   private static void writeRecord(byte[] rec) {
      int idx = 0;
      rec[idx++] = (byte)version;
      rec[idx++] = (byte)flag;
      for (int i = 0; i < 56; i++) {
         rec[idx++] = history[i];
      }
      for (int i = 0; i < 10; i++) {
         for (int j = 0; j < 39; j++) {
            rec[idx++] = entries[i][j];
         }
      }
      for (int i = 0; i < 5; i++) {
         for (int j = 0; j < 10; j++) {
            rec[idx++] = slots[i][j];
         }
      }
      for (int i = 0; i < 6; i++) {
         rec[idx++] = counters[i];
      }
      for (int i = 0; i < 6; i++) {
         rec[idx++] = totals[i];
      }
   }
}
