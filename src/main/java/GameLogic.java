/**
 * Keeps game state in static fields shared by every caller, together with the rules that update
 * it. startSetA and startSetB draw sets of evenly spaced values that avoid recent draws.
 * decodeTable scores a BitBuffer's fields against per-table lists. buildCells, locate and advance
 * walk a list of item ids spread over four rows. shiftRow, shiftAndFill and pickTile feed new
 * tiles into two rows of seven. packState and unpackState, and storeEntry and readEntry, move this
 * state into and out of RecordStoreManager's byte arrays, so each pair must use the same byte
 * layout.
 */
public final class GameLogic {
   public static int answerIndex = 0;
   public static byte lastMove = -1;
   /**
    * The values drawn by the latest fillRandom or fillFixed call; packState saves its first 7 only
    * in mode 17.
    */
   public static short[] candidates;
   /**
    * Values drawn by earlier startSetA calls, which fillRandom avoids; null when there is nothing
    * to avoid.
    */
   public static short[] historyLong;
   /**
    * Same role as historyLong, for startSetB.
    */
   public static short[] historyShort;
   public static int questionIndex = 0;
   public static byte answerPoints = 0;
   public static boolean unanswered = false;
   public static boolean rightAnswer = false;
   public static int lastAnswerPoints = 0;
   public static boolean useFixed = false;
   /**
    * These four set parameters are written by startSetA or startSetB before fillRandom or
    * fillFixed reads them. Each value is base + k*(2*answerCount+1) for k in 0..limit-1.
    */
   public static int answerCount;
   public static int questionCount;
   public static int limit;
   public static int base;
   /**
    * partA and partB are the two halves of the decodeTable total, each capped at 10.
    */
   public static byte partA;
   public static byte partB;
   public static boolean flagged;
   /**
    * Set by decodeTable: 0 when field 1 is 0 or 1, 1 when field 1 is one of the table's liked
    * types, and 2 otherwise.
    */
   public static byte matchKind;
   public static short score;
   public static short money;
   public static int tallyTimer;
   /**
    * Per-stage marks, added into score by unpackState and, for the current stage, by rankScore.
    */
   public static byte[] marks = new byte[4];
   public static byte total;
   /**
    * Position across the four rows of cells taken end to end; locate turns it into a row and
    * offset and wraps it at either end.
    */
   public static int index = 0;
   /**
    * Four rows of item ids built by buildCells; advance, currentPrice and markUsed read the item
    * at index.
    */
   public static int[][] cells = new int[4][];
   public static int puzzleTime;
   public static byte puzzleLevel = 0;
   public static byte timedLevel = 0;
   public static byte freeLevel = 0;
   /**
    * Seven-cell rows whose feed-end cells tickTimers refills; -1 is an empty cell throughout the
    * tile code.
    */
   public static int[] rowFront = new int[7];
   public static int[] rowBack = new int[7];
   public static int warnTile;
   /**
    * Shared by both refills in tickTimers.
    */
   public static int tick;
   public static int roundScore;
   public static int clock;
   public static int rounds;
   public static int[] freeRowFront;
   public static int[] freeRowBack;
   /**
    * leftRow fills from cell 0 toward cell 6, and rightRow from cell 6 toward cell 0.
    */
   public static int[] leftRow;
   public static int[] rightRow;
   /**
    * Counts the non-empty tiles that pickTile adds outside timed rounds.
    */
   public static int penalty;

   /**
    * Rebuilds each of the four rows by joining Tables.phaseItems[1..stages][row], so stage 0 items
    * are never included. locate reads every row's length, so stages must be at least 1 before it
    * runs.
    */
   public static void buildCells(int stages) {
      int k;
      // Rows are cleared first so that a second call does not append onto the old lists.
      for (k = 0; k < 4; k++) {
         cells[k] = null;
      }
      for (k = 1; k <= stages; k++) {
         appendStage(k);
      }
   }

   /**
    * Appends one stage's items to the end of each row, copying into a new array so earlier entries
    * keep their order.
    */
   private static void appendStage(int stage) {
      for (int k = 0; k < 4; k++) {
         if (cells[k] == null) {
            cells[k] = new int[Tables.phaseItems[stage][k].length];
            System.arraycopy(Tables.phaseItems[stage][k], 0, cells[k], 0, cells[k].length);
         } else {
            int[] tmp = cells[k];
            cells[k] = new int[tmp.length + Tables.phaseItems[stage][k].length];
            System.arraycopy(tmp, 0, cells[k], 0, tmp.length);
            System.arraycopy(Tables.phaseItems[stage][k], 0, cells[k], tmp.length, Tables.phaseItems[stage][k].length);
         }
      }
   }

   /**
    * Clears the saved history record and the running totals; fields not set here keep their
    * values.
    */
   public static void reset() {
      RecordStoreManager.resetHistory();
      score = 0;
      money = 0;
      answerPoints = 0;
      roundScore = 0;
      lastMove = -1;
      for (int k = 0; k < 4; k++) {
         marks[k] = 0;
      }
   }

   /**
    * Adds points to score and two and a half times as much to money, truncated: addProgress(3)
    * adds 3 to score and 750/100 = 7 to money.
    */
   public static void addProgress(int points) {
      score += points;
      money += points * 250 / 100;
   }

   /**
    * Adds delta and wraps the sum into 0..modulus-1, even for negative sums, which Java's % alone
    * does not do: wrapMod(0, -1, 4) gives -1 % 4 = -1, then 3.
    */
   public static int wrapMod(int val, int delta, int modulus) {
      int tmp = val + delta;
      int rem = tmp % modulus;
      if (rem < 0) {
         rem += modulus;
      }
      return rem;
   }

   /**
    * Draws 15 values out of 30, spaced 9 apart from 163, and appends them to historyLong.
    * fillRandom runs before the history is extended, so it sees only earlier draws.
    */
   public static void startSetA() {
      answerCount = 4;
      questionCount = 15;
      limit = 30;
      base = 163;
      fillRandom();
      questionIndex = 0;
      answerIndex = 0;
      answerPoints = 0;
      if (historyLong == null) {
         historyLong = new short[questionCount];
         System.arraycopy(candidates, 0, historyLong, 0, historyLong.length);
      } else {
         short[] tmp = new short[historyLong.length + candidates.length];
         System.arraycopy(historyLong, 0, tmp, 0, historyLong.length);
         System.arraycopy(candidates, 0, tmp, historyLong.length, tmp.length - historyLong.length);
         historyLong = tmp;
         // After the second draw the history holds all 30 possible values, so it is cleared. Draws
         // 1 and 2 therefore never share a value, and draw 3 starts over.
         if (historyLong.length >= 30) {
            historyLong = null;
         }
      }
      // With useFixed the draw is replaced by all 30 values in order and questionCount becomes 30,
      // but historyLong has already taken the random draw.
      if (useFixed) {
         fillFixed();
      }
   }

   /**
    * Works like startSetA, with 7 values out of 50 spaced 7 apart from 436. When
    * GameConfig.resumed is set, the draw and history update are skipped, so the candidates,
    * questionIndex and answerPoints restored by unpackState are kept.
    */
   public static void startSetB() {
      answerCount = 3;
      questionCount = 7;
      limit = 50;
      base = 436;
      // answerIndex is cleared even on resume.
      answerIndex = 0;
      if (!GameConfig.resumed) {
         fillRandom();
         questionIndex = 0;
         answerPoints = 0;
         if (historyShort == null) {
            historyShort = new short[questionCount];
            System.arraycopy(candidates, 0, historyShort, 0, historyShort.length);
         } else {
            short[] tmp = new short[historyShort.length + candidates.length];
            System.arraycopy(historyShort, 0, tmp, 0, historyShort.length);
            System.arraycopy(candidates, 0, tmp, historyShort.length, tmp.length - historyShort.length);
            historyShort = tmp;
            // The history is dropped once the next draw would find fewer than questionCount values
            // outside it.
            if (historyShort.length > limit - questionCount) {
               historyShort = null;
            }
         }
      }
      if (useFixed) {
         fillFixed();
      }
   }

   /**
    * Builds all limit values evenly spaced from base: with answerCount 4 and base 163 they are 163,
    * 172, 181 and so on.
    */
   private static void fillFixed() {
      questionCount = limit;
      candidates = new short[questionCount];
      for (int i = 0; i < questionCount; i++) {
         // Example for set B: 436, 443, 450 and so on, up to 436 + 49*7 = 779.
         candidates[i] = (short)(base + i * (answerCount * 2 + 1));
      }
   }

   /**
    * Picks questionCount distinct values of the form base + k*(2*answerCount+1), k in 0..limit-1,
    * skipping values in the recent history.
    */
   private static void fillRandom() {
      candidates = new short[questionCount];
      // The retry loop ends only if some of the limit values are neither picked nor in the
      // history. The history-dropping rules in startSetA and startSetB keep at least questionCount
      // of them free.
      for (int i = 0; i < questionCount; i++) {
         // r is a start offset in 0..limit-1; the r % limit below wraps it when retries push it
         // past limit-1.
         short r = (short)(int)(LcgRandom.abs(LcgRandom.next()) % limit);
         boolean dup = false;
         // retry with the next value until it is neither already picked nor in the recent history
         while (!dup) {
            dup = true;
            // Example for set A: r = 2 gives 163 + 2*9 = 181; if 181 is taken, r becomes 3 and 190
            // is tried.
            candidates[i] = (short)(base + r % limit * (answerCount * 2 + 1));
            for (int j = 0; j < i; j++) {
               if (candidates[i] == candidates[j]) {
                  dup = false;
                  r++;
                  break;
               }
            }
            // The history is chosen by questionCount, so it must be 15 or 7 here.
            short[] hist = questionCount == 15 ? historyLong : historyShort;
            // The history is checked only when the value did not clash with an earlier pick.
            if (hist != null && dup) {
               for (int j = 0; j < hist.length; j++) {
                  if (hist[j] == candidates[i]) {
                     dup = false;
                     r++;
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Copies the unlock flag into the byte that writeRecord saves; restoreFlags does the reverse
    * and also applies the saved volume.
    */
   public static void storeFlags() {
      RecordStoreManager.gameMenuFlag = (byte)(GameConfig.gameMenuUnlocked ? 1 : 0);
   }

   public static void restoreFlags() {
      SoundPlayer.volumeLevel = RecordStoreManager.volumeLevel;
      GameConfig.gameMenuUnlocked = RecordStoreManager.gameMenuFlag == 1;
   }

   /**
    * Layout of the 56-byte history: mode, answerPoints, questionIndex, 14 candidate bytes, stage
    * index, 4 marks, money, roundScore, then the bit buffer bytes.
    */
   public static void packState(short mode) {
      int idx = 0;
      RecordStoreManager.history = new byte[56];
      // Modes 15 and 18 are saved as 14, so unpackState never returns them.
      if (mode == 15 || mode == 18) {
         mode = 14;
      }
      // One byte of mode is stored, and unpackState reads it back sign-extended.
      RecordStoreManager.history[idx++] = ByteUtil.intToBytes(mode)[3];
      RecordStoreManager.history[idx++] = answerPoints;
      RecordStoreManager.history[idx++] = (byte)questionIndex;
      // Only mode 17 saves the first 7 candidates, low byte first, at offsets 3 to 16; other modes
      // leave those bytes zero.
      if (mode == 17) {
         for (int idx2 = 0; idx2 < 7; idx2++) {
            RecordStoreManager.history[idx++] = (byte)(0xFF & candidates[idx2]);
            RecordStoreManager.history[idx++] = (byte)(0xFF & (candidates[idx2] >> 8));
         }
      } else {
         idx += 14;
      }
      // Offsets: phase at 17, marks at 18 to 21, money at 22 and 23, roundScore at 24 and 25, and
      // BitBuffer data from 26.
      RecordStoreManager.history[idx++] = GameConfig.phase;
      for (int i = 0; i < 4; i++) {
         RecordStoreManager.history[idx++] = marks[i];
      }
      RecordStoreManager.history[idx++] = (byte)(0xFF & money);
      RecordStoreManager.history[idx++] = (byte)(0xFF & (money >> 8));
      RecordStoreManager.history[idx++] = (byte)(0xFF & roundScore);
      RecordStoreManager.history[idx++] = (byte)(0xFF & (roundScore >> 8));
      // unpackState reads back exactly 30 bytes from offset 26, which ends at the 56-byte limit.
      byte[] bits = BitBuffer.instance.save();
      System.arraycopy(bits, 0, RecordStoreManager.history, idx, bits.length);
   }

   public static short unpackState() {
      short mode = 0;
      // GameConfig.loaded is set on every call, even when history holds the -1 left by
      // resetHistory.
      GameConfig.loaded = true;
      int idx = 0;
      mode = RecordStoreManager.history[idx++];
      // Modes 32, 19 and 17 set GameConfig.resumed, which makes startSetB keep the restored
      // candidates instead of drawing new ones.
      if (mode == 32 || mode == 19 || mode == 17) {
         GameConfig.resumed = true;
      }
      if (mode == 32 || mode == 28 || mode == 29) {
         GameConfig.showScoreInPause = false;
      }
      // Bytes come back sign-extended, so values saved above 127 read as negative.
      answerPoints = RecordStoreManager.history[idx++];
      questionIndex = RecordStoreManager.history[idx++];
      if (mode == 17) {
         candidates = new short[7];
         GameConfig.examHintShown = true;
         GameConfig.resumed = true;
         for (int i = 0; i < 7; i++) {
            // Each value is rebuilt low byte first, matching packState.
            candidates[i] = (short)((RecordStoreManager.history[idx++] & 0xFF) + ((RecordStoreManager.history[idx++] & 0xFF) << 8));
         }
      } else {
         idx += 14;
      }
      GameConfig.phase = RecordStoreManager.history[idx++];
      // Score is rebuilt from answerPoints, marks and roundScore rather than stored; mode 17 leaves
      // out the answerPoints part.
      score = mode == 17 ? (short)0 : (short)(answerPoints * 3);
      // Example: answerPoints 5, marks 2, 1, 0, 0 and roundScore 10 give 15 + 3 + 10 = 28; in mode
      // 17 the same data give 13.
      for (int i = 0; i < 4; i++) {
         marks[i] = RecordStoreManager.history[idx++];
         score += marks[i];
      }
      // money and roundScore are rebuilt as unsigned 16-bit values and then cast to short, undoing
      // packState's split.
      money = (short)((RecordStoreManager.history[idx++] & 0xFF) + ((RecordStoreManager.history[idx++] & 0xFF) << 8));
      roundScore = (short)((RecordStoreManager.history[idx++] & 0xFF) + ((RecordStoreManager.history[idx++] & 0xFF) << 8));
      score += roundScore;
      byte[] bits = new byte[30];
      System.arraycopy(RecordStoreManager.history, idx, bits, 0, bits.length);
      // The BitBuffer data is only staged in pendingSave here; readEntry shows the later load()
      // call on a buffer.
      BitBuffer.pendingSave = bits;
      return mode;
   }

   public static void storeEntry(int which, byte[] key, byte flag, BitBuffer buffer) {
      // Entry layout: key at offsets 0 to 7, padded with spaces; flag at 8; BitBuffer data from 9.
      // readEntry copies 30 bytes from offset 9.
      RecordStoreManager.outfits[which] = new byte[39];
      System.arraycopy(key, 0, RecordStoreManager.outfits[which], 0, key.length);
      int i = key.length;
      // pad the key with spaces up to 8 bytes
      while (i < 8) {
         RecordStoreManager.outfits[which][i++] = 32;
      }
      RecordStoreManager.outfits[which][i++] = flag;
      byte[] tail = buffer.save();
      System.arraycopy(tail, 0, RecordStoreManager.outfits[which], i, tail.length);
   }

   public static int readEntry(int which, BitBuffer buffer) {
      // A slot whose array is not 39 bytes long yields -1, and the buffer is left untouched.
      if (RecordStoreManager.outfits[which].length != 39) {
         return -1;
      }
      // Returns the flag byte stored by storeEntry, sign-extended.
      byte result = RecordStoreManager.outfits[which][8];
      byte[] data = new byte[30];
      System.arraycopy(RecordStoreManager.outfits[which], 9, data, 0, data.length);
      // The data is staged in pendingSave before load() is called on the buffer.
      BitBuffer.pendingSave = data;
      buffer.load();
      return result;
   }

   public static void encodeTable(int idx, BitBuffer bb) {
      // Starts from a reset buffer with editing off, then writes preset entry b into field b + 3.
      // Entries of -2 leave the field as reset set it.
      bb.reset((byte)1);
      bb.setEditing(false);
      for (int b = 0; b < Tables.presetOutfits[idx].length; b++) {
         if (Tables.presetOutfits[idx][b] != -2) {
            bb.setItem(b + 3, Tables.presetOutfits[idx][b]);
         }
      }
   }

   public static void decodeTable(BitBuffer bb, int tableIdx) {
      // Callers pass a 1-based table number; the Tables arrays are indexed from 0.
      tableIdx--;
      byte result = 0;
      boolean flag = false;
      // flag is set when field 3 holds 3 or less. It later drops field 4 from scoring and doubles
      // a field 3 match.
      if (bb.getType(3) <= 3) {
         flag = true;
      }
      // Field 1 values of 0 and 1 give matchKind 0 and no points; a liked value adds
      // fieldWeights[4] and gives matchKind 1.
      int c4 = bb.getType(1);
      if (c4 > 1) {
         matchKind = 2;
         for (int fb = 0; fb < Tables.likedTypes[tableIdx].length; fb++) {
            if (c4 == Tables.likedTypes[tableIdx][fb]) {
               result = (byte)(result + Tables.fieldWeights[4]);
               matchKind = 1;
               break;
            }
         }
      } else {
         matchKind = 0;
      }
      boolean mixed = false;
      flagged = false;
      // A group matches when each of its entries equals field bi + 3, with -2 entries matching
      // anything; mixed records whether any group matched in full.
      for (int gi = 0; gi < Tables.outfitSets[tableIdx].length; gi++) {
         int bi;
         for (bi = 0; bi < Tables.outfitSets[tableIdx][gi].length; bi++) {
            int v = bb.getType(bi + 3);
            if (v != Tables.outfitSets[tableIdx][gi][bi] && Tables.outfitSets[tableIdx][gi][bi] != -2) {
               break;
            }
         }
         if (bi == Tables.outfitSets[tableIdx][gi].length) {
            mixed = true;
            break;
         }
      }
      // A full group match counts only when field 1 was liked. It then adds 3 and, in the loop
      // below, the weight of each of fields 3 to 6 whatever their values.
      if (mixed && matchKind == 1) {
         result = (byte)(result + 3);
         flagged = true;
      }
      for (int fid = 3; fid <= 6; fid++) {
         if (flagged) {
            result = (byte)(result + Tables.fieldWeights[fid - 3]);
            continue;
         }
         // Otherwise each field adds its weight once if its value is in the table's list for that
         // field.
         if (flag && fid == 4) {
            continue;
         }
         int fval = bb.getType(fid);
         for (int vi = 0; vi < Tables.likedItems[tableIdx][fid - 3].length; vi++) {
            if (fval == Tables.likedItems[tableIdx][fid - 3][vi]) {
               if (fid == 3 && flag) {
                  result = (byte)(result + Tables.fieldWeights[fid - 3]);
               }
               result = (byte)(result + Tables.fieldWeights[fid - 3]);
               break;
            }
         }
      }
      // Example: a total of 9 splits 4 and 4, with the odd point going to partB or partA by one
      // random bit; a total of 8 splits 4 and 4 and then becomes 5 and 3 below.
      total = result;
      // The generator is reset before the draw that picks which half gets the odd point.
      LcgRandom.reset();
      partA = (byte)(result / 2);
      partB = (byte)(result / 2);
      if ((LcgRandom.next() & 1) == 0) {
         partB = (byte)(partB + (byte)(result % 2));
      } else {
         partA = (byte)(partA + (byte)(result % 2));
      }
      // The caps apply after the split, so totals above 20 still give 10 and 10, and the tie rule
      // below leaves 10 and 10 as they are.
      if (partA > 10) {
         partA = 10;
      }
      if (partB > 10) {
         partB = 10;
      }
      // Equal halves from 2 to 9 are pulled apart by one; ties at 0, 1 and 10 stay equal.
      if (partA == partB && partA > 1 && partA < 10) {
         partA = (byte)(partA + 1);
         partB = (byte)(partB - 1);
      }
   }

   public static GameSprite advance(boolean forward) {
      // Drops the cached image of the item being left before moving.
      int[] pos = locate();
      int valueId = cells[pos[0]][pos[1]];
      int packed = BitBuffer.instance.loadShape(pos[0] + 3, valueId)[BitBuffer.idIndex];
      int imgId = GameData.lowWord(packed);
      GameData.images[imgId] = null;
      // locate below wraps index past either end: stepping back from 0 lands on the last item, and
      // stepping past the last item lands on 0.
      index = forward ? index + 1 : index - 1;
      pos = locate();
      valueId = cells[pos[0]][pos[1]];
      packed = BitBuffer.instance.loadShape(pos[0] + 3, valueId)[BitBuffer.idIndex];
      imgId = GameData.lowWord(packed);
      if (GameData.images[GameData.lowWord(imgId)] == null) {
         GameData.loadImage(GameData.lowWord(imgId), false, null);
      }
      // Items marked by markUsed are skipped by recursing in the same direction; the recursive
      // call frees the image just loaded for the skipped item.
      if (BitBuffer.instance.unlocked[pos[0]][valueId]) {
         return advance(forward);
      }
      GameSprite spr = new GameSprite((short)0, (short)0, BitBuffer.instance.loadShape(pos[0] + 3, valueId)[BitBuffer.idIndex], (byte)0);
      // Items in row 2, which is field 5, are built as a control element from readCtrlFields
      // instead of a plain sprite.
      if (pos[0] + 3 == 5) {
         spr = (GameSprite)GameData.createElement(GameData.readCtrlFields(14, valueId, 0));
      }
      spr.center();
      spr.setPosition(0, -20);
      return spr;
   }

   public static int currentPrice() {
      // The price is looked up by row and item id, not by position in the row.
      int[] pos = locate();
      return Tables.prices[pos[0]][cells[pos[0]][pos[1]]];
   }

   public static void markUsed() {
      // Marks the current item's id in its row, so advance skips it from now on.
      int[] pos = locate();
      BitBuffer.instance.unlocked[pos[0]][cells[pos[0]][pos[1]]] = true;
   }

   private static int[] locate() {
      // Turns index into {row, offset} by subtracting row lengths in turn. Example with row
      // lengths 3, 2, 4, 1: index 5 gives {2, 0}; index 10 runs past row 3, so index is reset to 0
      // and {0, 0} is returned; index -1 becomes 9, giving {3, 0}.
      int row = 0;
      int offset = 0;
      offset = index;
      if (index >= 0) {
         while (offset >= cells[row].length) {
            offset -= cells[row].length;
            row++;
            if (row == 4) {
               break;
            }
         }
         if (row >= 4) {
            index = 0;
            offset = 0;
            row = 0;
         }
      } else {
         // The negative branch always lands on the last item, which suits the steps of one that
         // advance makes.
         for (int i = 0; i < 4; i++) {
            index += cells[i].length;
         }
         offset = cells[3].length - 1;
         row = 3;
      }
      int[] result = new int[2];
      result[0] = row;
      result[1] = offset;
      return result;
   }

   public static int rankScore() {
      // Returns 0 in phase 0; marks[phase - 1] below needs phase 1 or more.
      if (GameConfig.phase == 0) {
         return 0;
      }
      // Scans thresholds from the last one down and returns its index plus one at the first
      // threshold the total reaches, or 0 when none is reached.
      for (int i = Tables.thresholds.length - 1; i >= 0; i--) {
         // Marks for the current stage count toward the score until the tally is done;
         // GameConfig.phase starts at 1 for this lookup.
         if (score + (!GameConfig.tallyDone ? marks[GameConfig.phase - 1] : 0) >= Tables.thresholds[i]) {
            return i + 1;
         }
      }
      return 0;
   }

   public static byte[] padBytes(byte[] src, int scale, int width, char fill) {
      // Appends as many '.' bytes as whole fill-character widths fit in the gap up to width: width
      // 100, text width 70 and a character width of 6 add 30 / 6 = 5 bytes.
      int needed = width - BitmapFont.textWidth(src, scale);
      int padCount = needed / BitmapFont.charWidth(fill, scale);
      byte[] dst = new byte[src.length + padCount];
      System.arraycopy(src, 0, dst, 0, src.length);
      for (int i = src.length; i < dst.length; i++) {
         dst[i] = (byte)'.';
      }
      return dst;
   }

   public static int addHighScore(int value) {
      int slotCount;
      // Counts filled slots up to the first one whose first byte is -1.
      for (slotCount = 0; slotCount < 5 && (RecordStoreManager.highScores[slotCount][0] != -1); slotCount = slotCount + 1) {
         ;
      }
      int idx;
      // Finds the first slot whose stored value is not above value, so a tie goes ahead of the
      // existing entry: stored values 500, 300, 200 and value 300 give slot 1.
      for (idx = 0; idx < slotCount && RecordStoreManager.getHighScoreValue(idx) > value; idx = idx + 1) {
         ;
      }
      // When all five slots are full with higher values, idx is 5, and -1 is returned with nothing
      // stored.
      if (idx >= 5) {
         return -1;
      }
      // Moves entries down from the last filled slot to idx, last first, so none is overwritten
      // before it is copied. Slot 4's entry is not moved and is overwritten, which drops it when
      // the table is full.
      for (int i = slotCount - 1; i >= idx; i--) {
         if (i + 1 == 5) {
            continue;
         }
         System.arraycopy(RecordStoreManager.highScores[i], 0, RecordStoreManager.highScores[i + 1], 0, 10);
      }
      // The name bytes are filled with '.', and the current score is stored low byte first in
      // bytes 8 and 9, where getHighScoreValue reads it.
      for (int i = 0; i < 8; i++) {
         RecordStoreManager.highScores[idx][i] = (byte)'.';
      }
      RecordStoreManager.highScores[idx][8] = (byte)(0xFF & score);
      RecordStoreManager.highScores[idx][9] = (byte)(0xFF & (score >> 8));
      return idx;
   }

   public static void shuffleRows() {
      // Runs rounds steps on both rows. The first 7 steps grow the filled part by one cell each
      // through shiftRow; later steps rotate the full rows and replace the cell at the feed end.
      for (int i = 0; i < rounds; i++) {
         if (i < 7) {
            shiftRow(leftRow, false);
            shiftRow(rightRow, true);
         } else {
            shiftAndFill(leftRow, false);
            shiftAndFill(rightRow, true);
         }
      }
   }

   public static void copyRow(int[] row, boolean reverse) {
      // Copies only the filled part: the first rowFill cells of leftRow, or the last rowFill cells
      // of rightRow, from index 6 down to 7 - rowFill.
      if (!reverse) {
         for (int i = 0; i < GameConfig.rowFill; i++) {
            row[i] = leftRow[i];
         }
      } else {
         for (int i = 6; i > 6 - GameConfig.rowFill; i--) {
            row[i] = rightRow[i];
         }
      }
   }

   public static void shiftRow(int[] row, boolean reverse) {
      // rowFill is raised before the walk, so the loop moves the cells that were already filled.
      // Example, forward, with rowFill going from 2 to 3: i starts at 1, row[2] = row[1], row[1] =
      // row[0], then a new tile goes in cell 0.
      if (GameConfig.rowFill < 7) {
         GameConfig.rowFill++;
      }
      int metalCount = 0;
      int bonusCount = 0;
      int nullCount = 0;
      // Reverse, with rowFill becoming 3: i starts at 5, row[4] = row[5], row[5] = row[6], then
      // the new tile goes in cell 6. Each walk starts at the far end of the filled part, so every
      // cell is copied before it is overwritten.
      int i = reverse ? 7 - GameConfig.rowFill + 1 : GameConfig.rowFill - 2;
      while (reverse ? i < 7 : i >= 0) {
         // Kinds are counted over the cells being kept, before the new tile is picked.
         if (row[i] == 196715) {
            metalCount++;
         }
         if (row[i] == 131179) {
            bonusCount++;
         }
         if (row[i] == -1) {
            nullCount++;
         }
         row[reverse ? i - 1 : i + 1] = row[i];
         i = reverse ? i + 1 : i - 1;
      }
      row[reverse ? 6 : 0] = pickTile(metalCount, bonusCount, nullCount);
   }

   private static void shiftAndFill(int[] row, boolean reverse) {
      int metalCount = 0;
      int bonusCount = 0;
      int nullCount = 0;
      // After the rotation, the cell at the feed end holds the tile rotated off the far end; it is
      // replaced below.
      rotateRow(row, reverse);
      // The cell about to be replaced is not counted: 0, or 6 for the reverse row.
      for (int i = reverse ? 0 : 1; i < (reverse ? 6 : 7); i++) {
         // Here 65644 counts with 196715, and 262251 with 131179; these are the kinds convertTiles
         // produces.
         if (row[i] == 196715 || row[i] == 65644) {
            metalCount++;
         }
         if (row[i] == 131179 || row[i] == 262251) {
            bonusCount++;
         }
         if (row[i] == -1) {
            nullCount++;
         }
      }
      row[reverse ? 6 : 0] = pickTile(metalCount, bonusCount, nullCount);
   }

   /**
    * Tile kinds 196715 and 131179 together stay below 4 in a row, and -1 below 3; each accepted
    * non-empty tile adds one penalty unless the round is timed.
    */
   private static int pickTile(int metalCount, int bonusCount, int nullCount) {
      int tile = -1;
      boolean accepted = false;
      // draw until the picked tile kind is still below its limit in the row
      while (!accepted) {
         int r = LcgRandom.next();
         // r is brought to 0, 1 or 2 before the switch, so tile always takes one of the three
         // kinds.
         r %= 3;
         r = r > 0 ? r : -r;
         switch (r) {
            case 0:
               tile = -1;
               break;
            case 1:
               tile = 196715;
               break;
            case 2:
               tile = 131179;
               break;
         }
         accepted = false;
         if (tile == 196715 && (metalCount + bonusCount < 4 || metalCount + bonusCount < 4)) {
            accepted = true;
         }
         if (tile == 131179 && (bonusCount + metalCount < 4 || bonusCount + metalCount < 4)) {
            accepted = true;
         }
         if (tile == -1 && (nullCount < 3 || nullCount < 3)) {
            accepted = true;
         }
      }
      if (tile != -1 && !GameConfig.timedRound) {
         penalty++;
      }
      return tile;
   }

   public static void tickTimers() {
      int r;
      int value;
      // tick counts calls; an empty cell at the feed end of rowFront or rowBack is refilled from
      // one of the five incomingTiles only after more than 8 calls.
      tick++;
      if (rowFront[0] == -1 && tick > 8) {
         tick = 0;
         r = LcgRandom.next() % 5;
         r = r > 0 ? r : -r;
         value = Tables.incomingTiles[r];
         rowFront[0] = value;
      }
      // The first refill resets tick, so both rows are never refilled in the same call.
      if (rowBack[6] == -1 && tick > 8) {
         tick = 0;
         r = LcgRandom.next() % 5;
         r = r > 0 ? r : -r;
         value = Tables.incomingTiles[r];
         rowBack[6] = value;
      }
   }

   public static void rotateRow(int[] row, boolean reverse) {
      // Forward moves each cell up one and the last cell to cell 0; reverse moves each cell down
      // one and cell 0 to the end. Example, forward: {a, b, c} becomes {c, a, b}.
      int head = row[reverse ? 0 : row.length - 1];
      int i = reverse ? 1 : row.length - 2;
      while (reverse ? i < row.length : i >= 0) {
         row[reverse ? i - 1 : i + 1] = row[i];
         i = reverse ? i + 1 : i - 1;
      }
      row[reverse ? row.length - 1 : 0] = head;
   }

   public static void convertTiles(int[] row) {
      // Maps two tile kinds to others in place and clears 131178 to -1, empty; other values stay.
      for (int i = 0; i < row.length; i++) {
         if (row[i] == 196714) {
            row[i] = 65644;
         } else if (row[i] == 65642) {
            row[i] = 262251;
         } else if (row[i] == 131178) {
            row[i] = -1;
         }
      }
   }

   public static int readPair(int which, boolean second) {
      if (which > 2 || which < 0) {
         return 0;
      }
      byte[] src = second ? RecordStoreManager.timedBests : RecordStoreManager.freeBests;
      // Each pair is 2 bytes little-endian, so which is limited to 0..2 for the 6-byte arrays;
      // second selects timedBests, otherwise freeBests.
      return (src[which << 1] & 0xFF) + ((src[which * 2 + 1] & 0xFF) << 8);
   }

   public static void writePair(int which, boolean second, int value) {
      // Out-of-range slots are ignored. Only the low 16 bits of value are kept, so 300 is stored
      // as 44, then 1.
      if (which > 2 || which < 0) {
         return;
      }
      byte[] dst = second ? RecordStoreManager.timedBests : RecordStoreManager.freeBests;
      dst[which << 1] = (byte)(0xFF & value);
      dst[which * 2 + 1] = (byte)(0xFF & (value >> 8));
   }

   public static byte[] formatTime(int total) {
      StringBuffer sb = new StringBuffer();
      // Builds zero-padded minutes and seconds: 125 gives 02:05. Minutes past 99 print in full, so
      // 6000 gives 100:00.
      if (total / 60 < 10) {
         sb.append("0");
      }
      sb.append(new StringBuffer().append(total / 60).append(":").toString());
      if (total % 60 < 10) {
         sb.append("0");
      }
      sb.append(total % 60);
      return sb.toString().getBytes();
   }
}
