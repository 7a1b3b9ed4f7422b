/*
 * Loads and caches the game's packed resources from five resource files, selected by a library
 * number 0 to 4. Libraries 1 to 3 start with an offset table read by loadIndex; loadRange then
 * moves forward through the open stream, tracked in position, to copy records into cache, and
 * reopens the stream whenever it must go back. advance runs the staged loading, one library per
 * call, with counters showing progress against limits. Library 0 is parsed into control tables
 * whose type-1 entries set the flag bits that later choose paletted image decoding. Records split
 * from library 4 decide which images stay loaded, and updateImages, resetLoadCounters and
 * loadNextImage must run in that order to free and then fetch them one at a time.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameData {
   /**
    * Indexed by library number: openStream builds the resource path "/" + name + ".res" from
    * these.
    */
   private static final String[] resourceNames = {"ani", "snd", "gfx", "txt", "fsm"};
   /**
    * Byte offset that each library's open stream has reached; loadRange compares it with record
    * offsets to choose between skipping forward and reopening.
    */
   private static int[] position = new int[5];
   /**
    * Record bytes per library, indexed by record number; libraries 1 and 2 drop their entries
    * after use.
    */
   private static byte[][][] cache = new byte[5][][];
   /**
    * Absolute record start offsets per library. There is one more offset than records, since
    * record i ends where record i + 1 starts; null means the index must be read again.
    */
   private static int[][] offsets = new int[5][];
   public static InputStream[] streams = new InputStream[5];
   /**
    * Next record index advance will handle for each library; once it passes the matching limit,
    * that library is done.
    */
   public static int[] counters = new int[5];
   public static int[] limits = new int[]{67, 1, 124, 936, 1};
   /**
    * How many records one advance call loads for libraries 2 and 3.
    */
   public static int[] batchSizes = new int[]{67, 2, 5, 10, 1};
   /**
    * One mark per image index 0 to 123: updateImages sets it for images the current record set
    * needs, and resetLoadCounters clears it for those already loaded.
    */
   public static boolean[] needed = new boolean[124];
   /**
    * State for loadNextImage: the scan position, how many images it has handled and how many
    * resetLoadCounters found missing.
    */
   public static short nextIndex;
   public static short loadedCount;
   public static short pendingCount;
   /**
    * Slots 0 to 123 hold decoded records of library 2; slots 124 and 125 get extra decodes of
    * record 1 in loadImage.
    */
   public static Image[] images = new Image[127];
   public static int[][] imageFlags = new int[124][];
   /**
    * Frame records cut by splitRecords from the decoder's extra data, read by getFrameWidth and
    * getFrameHeight.
    */
   public static byte[][][] imageData = new byte[124][][];
   /**
    * Control entries from library 0 by group and entry: three header shorts, the last being the
    * field count, then the fields, each byte held in its own short.
    */
   public static short[][][] ctrlData;
   /**
    * All shared table entries laid end to end; a reference field names an entry by its ordinal,
    * which is found by walking the sizes from the start.
    */
   public static short[] ctrlTable;
   /**
    * Number of elements an entry of each type takes, its first byte included.
    */
   public static short[] ctrlSizes;
   /**
    * Bit set with room for bits 0 to 127; a set bit marks an image index whose record is decoded
    * as paletted.
    */
   public static int[] flags = new int[4];
   /**
    * Library 4 bytes from loadRawData, kept until splitRawRecords cuts them up.
    */
   private static byte[] rawData;
   /**
    * Library 4 records, each starting with its header byte, read through getRecordShorts.
    */
   public static byte[][] records;

   public static void openStream(int lib) {
      try {
         // getResourceAsStream yields null when the resource is absent.
         streams[lib] = "".getClass().getResourceAsStream("/" + resourceNames[lib] + ".res");
      } catch (Exception e) {
         e.printStackTrace();
      }

      // A new stream starts at byte 0, and loadRange measures its skips from this value.
      position[lib] = 0;
   }

   public static void closeStream(int lib) {
      try {
         if (streams[lib] != null) {
            // Nulling the slot lets getRecord tell that the stream must be reopened; position is
            // left unchanged and is reset only by openStream.
            streams[lib].close();
            streams[lib] = null;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static void closeAll() {
      try {
         for(int lib = 0; lib < 5; ++lib) {
            if (streams[lib] != null) {
               streams[lib].close();
               streams[lib] = null;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns a cached record; otherwise it loads the whole library. It opens the stream if needed
    * and reads the index if it is missing. loadRange with -1 then fills every cache slot and drops
    * the index. A stream opened here is closed again, while one the caller opened stays open, and
    * later calls for the same library hit the cache.
    */
   public static byte[] getRecord(byte lib, int index) {
      if (cache[lib] != null && cache[lib][index] != null) {
         return cache[lib][index];
      } else {
         boolean opened = false;
         if (streams[lib] == null) {
            openStream(lib);
            opened = true;
         }

         if (offsets[lib] == null) {
            loadIndex(lib);
         }

         loadRange(lib, -1);
         if (opened) {
            closeStream(lib);
         }

         return cache[lib][index];
      }
   }

   /**
    * Runs one loading step for a library and returns its counter after incrementing it, so a
    * caller can compare the result with limits. Library 0 reads streams[0] directly, without an
    * index, so its stream must already be open at the start of the file.
    */
   public static int advance(byte lib) {
      switch(lib) {
      case 0:
         try {
            int typeCount = streams[0].read();
            (new StringBuffer()).append("No ctrl types: ").append(typeCount).toString();
            int packed = typeCount;
            ctrlSizes = new short[typeCount];

            for(int type = 0; type < typeCount; ++type) {
               // two 4-bit sizes per byte, high nibble first
               if ((type & 1) == 0) {
                  packed = streams[0].read();
               }

               // Example: bytes 0x57 then 0x40 give sizes 5, 7 and 4 for types 0, 1 and 2; packed
               // keeps each byte between its two uses.
               ctrlSizes[type] = (short)(packed >> ((type & 1) == 0 ? 4 : 0) & 15);
            }

            // Scratch space for one entry's fields, reused for each entry, so an entry's fields
            // must fit in 6000 elements.
            short[] buffer = new short[6000];
            // Two bytes, low byte first: 0x34 then 0x01 give 308 entries.
            int tableCount = streams[0].read() & 255 | (streams[0].read() & 255) << 8;
            if (tableCount > 0) {
               int tablePos = 0;
               int tableLength = 0;
               short[][] entries = new short[tableCount][];

               for(int entry = 0; entry < tableCount; ++entry) {
                  short header;
                  // The type is the high nibble of the entry's first byte, and that type's size
                  // decides how many bytes follow.
                  int type = (header = (short)streams[0].read()) >> 4 & 15;
                  entries[entry] = new short[ctrlSizes[type]];
                  tableLength += entries[entry].length;
                  entries[entry][0] = header;

                  for(int k = 1; k < entries[entry].length; ++k) {
                     entries[entry][k] = (short)streams[0].read();
                  }

                  switch(type) {
                  case 1:
                     // A type-1 entry carries a 10-bit value at bit 24, the number of the flag to
                     // set; isFlagSet later reads it by image index to choose paletted decoding.
                     int flagIndex = (short)ByteUtil.readBitsShort(10, entries[entry], 24);
                     setFlag(flagIndex);
                  default:
                  }
               }

               // Entries are collected in their own arrays first because the total length is known
               // only after all have been read.
               ctrlTable = new short[tableLength];

               for(int entry = 0; entry < tableCount; ++entry) {
                  System.arraycopy(entries[entry], 0, ctrlTable, tablePos, entries[entry].length);
                  tablePos += entries[entry].length;
               }
            }

            int groupCount;
            ctrlData = new short[(groupCount = streams[0].read())][][];

            for(int group = 0; group < groupCount; ++group) {
               int entryCount = streams[0].read();
               ctrlData[group] = new short[entryCount][];
               ctrlData[group][0] = ctrlTable;

               for(int entry = 0; entry < entryCount; ++entry) {
                  // Each entry starts with three bytes, and the third gives how many fields
                  // follow.
                  short[] header = new short[3];

                  for(int k = 0; k < header.length; ++k) {
                     header[k] = (short)streams[0].read();
                  }

                  short fieldCount = header[header.length - 1];
                  int length = 0;

                  for(int field = 0; field < fieldCount; ++field) {
                     buffer[length++] = (short)streams[0].read();
                     int type;
                     if ((buffer[length - 1] & 128) != 0) {
                        // reference into the shared table
                        buffer[length++] = (short)streams[0].read();
                        buffer[length++] = (short)streams[0].read();
                     } else {
                        // Inline field: its type nibble gives the total size, with one element
                        // already read.
                        type = buffer[length - 1] >> 4 & 15;
                        int start = length - 1;

                        for(int k = 0; k < ctrlSizes[type] - 1; ++k) {
                           buffer[length++] = (short)streams[0].read();
                        }

                        switch(type) {
                        case 1:
                           // Same flag rule as the shared table, with the bit offset moved to this
                           // field's first element.
                           int flagIndex = (short)ByteUtil.readBitsShort(10, buffer, start * 8 + 24);
                           setFlag(flagIndex);
                        default:
                        }
                     }
                  }

                  // The stored entry is the header followed by its fields, which is why
                  // readCtrlFields starts at element 3.
                  ctrlData[group][entry] = new short[header.length + length];
                  System.arraycopy(header, 0, ctrlData[group][entry], 0, header.length);
                  System.arraycopy(buffer, 0, ctrlData[group][entry], header.length, length);
               }
            }

            // Setting the counter to the limit before the final increment leaves it past the
            // limit, so library 0 returns 68 and is done after one call.
            counters[0] = limits[0];
         } catch (IOException e) {
            e.printStackTrace();
            (new StringBuffer()).append("loadNext exception! lib: ").append(lib).append(" index: ").append(counters[lib]).toString();
         }
         break;
      case 1:
         if (offsets[1] == null) {
            loadIndex(1);
         }

         // Library 1 is read in one step, records 0 to 12 in rising order, so loadRange only ever
         // skips forward.
         for(int i = 0; i < 13; ++i) {
            loadRange((byte)1, i);
         }

         new SoundPlayer();
         SoundPlayer.initVolumeLevels();
         SoundPlayer.loadSounds();
         // The raw records and index are dropped after the sound setup, so a later getRecord on
         // library 1 reopens and reloads the whole file.
         cache[1] = (byte[][])null;
         offsets[1] = null;
         break;
      case 2:
         if (offsets[2] == null) {
            loadIndex(2);
         }

         // Up to batchSizes[2] images per call, stopping at the limit. Each record is read into
         // the cache just before loadImage, whose getRecord then finds it cached, and it is
         // dropped right after decoding. The flag bits come from library 0, so that library must
         // be advanced first for paletted decoding to be chosen.
         for(int i = 0; i < batchSizes[2] && hasMore(2); ++i) {
            loadRange((byte)2, counters[2]);
            if (isFlagSet(counters[2])) {
               loadImage(counters[2], true, null);
            } else {
               loadImage(counters[2], false, null);
            }

            cache[2][counters[2]] = null;
            ++counters[2];
         }

         // The decrement cancels one step so that the increment in the return leaves counters[2]
         // on the next unloaded index. From 10 with five images, the loop ends at 15, this gives
         // 14 and the call returns 15.
         --counters[2];
         break;
      case 3:
         if (offsets[3] == null) {
            loadIndex(3);
         }

         // Text records stay cached for getString and getBytes.
         for(int i = 0; i < batchSizes[3] && hasMore(3); ++i) {
            loadRange((byte)3, counters[3]);
            ++counters[3];
         }

         --counters[3];
         break;
      case 4:
         // Library 4 is read once; later calls only advance the counter.
         if (rawData == null) {
            loadRawData();
         }
         break;
      default:
         break;
      }

      return ++counters[lib];
   }

   private static boolean hasMore(int lib) {
      return counters[lib] < limits[lib];
   }

   /**
    * Decodes record index of library 2 into images[index]. The paletted path also stores the
    * palette result in imageFlags. The other path may pass data to the decoder and collects alpha
    * data, which is turned into a bitmap font. Any error is swallowed, so the slot can stay null
    * and callers must check images for null.
    */
   public static void loadImage(int index, boolean paletted, byte[] data) {
      System.out.println((new StringBuffer()).append("l img ").append(index).toString());

      try {
         byte[] alphaData = null;
         byte[] extraData;
         if (paletted) {
            images[index] = PngDecoder.load(getRecord((byte)2, index), 0, 8, true, null);
            imageFlags[index] = PngDecoder.decodePalette();
         } else {
            images[index] = PngDecoder.load(getRecord((byte)2, index), 0, 0, false, data);
            alphaData = PngDecoder.getAlphaData();
            // Record 1 is decoded twice more, with second argument 1 and 2, to fill the extra
            // slots 124 and 125.
            if (index == 1) {
               images[124] = PngDecoder.load(getRecord((byte)2, index), 1, 0, false, null);
               images[125] = PngDecoder.load(getRecord((byte)2, index), 2, 0, false, null);
            }
         }

         // Extra data from the decoder is cut into frame records for getFrameWidth and
         // getFrameHeight.
         if ((extraData = PngDecoder.getExtraData()) != null) {
            imageData[index] = splitRecords(extraData);
         }

         if (alphaData != null) {
            int font;
            // Finds the font whose image index matches, stopping at the first match among the
            // five.
            for(font = 0; font < 5 && index != BitmapFont.imageIndex[font]; ++font) {
            }

            BitmapFont.loadFont(alphaData, font, 0);
         }

      } catch (Throwable e) {
         (new StringBuffer()).append("img ").append(index).append(" ").append(e).toString();
      } finally {
         // The decoder keeps state between calls, so it is reset after every image, also one
         // that failed.
         PngDecoder.reset();
      }

   }

   /**
    * Cuts a count-prefixed buffer into records. Byte 0 is the record count. Each record's first
    * byte n gives its length as 4 + 8 * n, that byte included, so n = 2 makes a 20-byte record and
    * the next one starts 20 bytes later.
    */
   private static byte[][] splitRecords(byte[] data) {
      int start = 0 + 1;
      byte count;
      byte[][] result = new byte[count = data[0]][];
      int pos = start;

      for(int i = 0; i < count; ++i) {
         int length = 4 + 8 * data[pos];
         result[i] = new byte[length];

         for(int k = pos; k < pos + length; ++k) {
            result[i][k - pos] = data[k];
         }

         pos += length;
      }

      return result;
   }

   public static int getFrameWidth(int image, int frame) {
      // Width is 12 bits: all of byte 1 and the high nibble of byte 2. With bytes 1 to 3 being
      // 0x12, 0x34, 0x56, this gives 0x123, or 291.
      return (imageData[image][frame][1] & 255) << 4 | (imageData[image][frame][2] & 240) >> 4;
   }

   public static int getFrameHeight(int image, int frame) {
      // Height is the other 12 bits: the low nibble of byte 2 and all of byte 3; the bytes above
      // give 0x456, or 1110.
      return (imageData[image][frame][2] & 15) << 8 | imageData[image][frame][3] & 255;
   }

   public static int lowWord(int value) {
      return value & '\uffff';
   }

   public static int highWord(int value) {
      // Masking after the shift keeps the result in 0 to 65535 even for negative values. With the
      // packing createElement uses, 7 | 3 << 16 gives highWord 3 (frame 2 plus one) and lowWord 7.
      return value >> 16 & '\uffff';
   }

   /**
    * Types without a case, including 3, map to 0.
    */
   public static int mapControlType(int type) {
      switch(type) {
      case 1:
         return 1;
      case 3:
         return 0;
      case 4:
         return 6;
      case 5:
      case 7:
      case 8:
      case 10:
      case 13:
      default:
         return 0;
      case 6:
         return 7;
      case 9:
         return 3;
      case 11:
         return 2;
      case 12:
         return 4;
      case 14:
         return 5;
      }
   }

   /**
    * bit >> 5 picks the int and bit & 31 the bit within it, so bit 37 is bit 5 of flags[1]. flags
    * holds four ints, so only bits 0 to 127 fit.
    */
   private static void setFlag(int bit) {
      flags[bit >> 5] |= 1 << (bit & 31);
   }

   private static boolean isFlagSet(int bit) {
      return (flags[bit >> 5] & 1 << (bit & 31)) != 0;
   }

   public static String getString(int index) {
      // new String(byte[]) decodes with the platform's default charset, and getRecord may load the
      // whole library first.
      return new String(getRecord((byte)3, index));
   }

   public static byte[] getBytes(int index) {
      return getRecord((byte)3, index);
   }

   public static int getCount(int group) {
      return ctrlData[group].length;
   }

   public static int getCtrlValue(int group, int entry) {
      // Element 2 of an entry is its third header short, the field count; an absent entry counts
      // as 0.
      return ctrlData[group][entry] == null ? 0 : ctrlData[group][entry][2];
   }

   /**
    * params holds the type, x, y, the type-specific values and, as its last element, the layer. A
    * frame of 0 or more is packed as frame + 1 into the upper 16 bits of the image id, so a
    * negative frame leaves them 0; image 7 with frame 2 becomes 196615. Types other than 0 to 3
    * return null.
    */
   public static Sprite createElement(int[] params) {
      int type = params[0];
      int x = params[1];
      int y = params[2];
      int layer = params[params.length - 1];
      Sprite element = null;
      switch(type) {
      case 0: {
         int imageId = params[3];
         byte frame = (byte)params[4];
         // Only type 0 loads a missing image on demand; type 1 does not.
         if (images[imageId] == null) {
            loadImage(imageId, false, null);
            System.out.println((new StringBuffer()).append("extraloading ").append(imageId).toString());
         }

         if (frame >= 0) {
            imageId |= frame + 1 << 16;
         }

         element = new GameSprite((short)x, (short)y, imageId, (byte)layer);
         break;
      }
      case 1: {
         int imageId = params[3];
         byte frame;
         if ((frame = (byte)params[4]) >= 0) {
            imageId |= frame + 1 << 16;
         }

         byte opacity = (byte)params[5];
         element = new GameSprite((short)x, (short)y, imageId, (byte)opacity, (byte)layer);
         break;
      }
      case 2: {
         int width = params[3];
         int height = params[4];
         (element = new GradientBar((short)x, (short)y, (short)width, (short)height, 16711935)).layer = (byte)layer;
         break;
      }
      case 3: {
         int width = params[3];
         int height = params[4];
         byte mode = (byte)params[5];
         byte style = (byte)params[6];
         element = new TextLabel((short)x, (short)y, (short)width, (short)height, -1, mode, style, (byte)layer);
         break;
      }
      default:
         break;
      }

      return element;
   }

   /**
    * Reuses an element for new params laid out as in createElement. Because of the cast in each
    * case, element must be of the class createElement makes for that type.
    */
   public static void updateElement(Sprite element, int[] params) {
      int type = params[0];
      int x = params[1];
      int y = params[2];
      int layer = params[params.length - 1];
      switch(type) {
      case 0: {
         int imageId = params[3];
         byte frame;
         if ((frame = (byte)params[4]) >= 0) {
            imageId |= frame + 1 << 16;
         }

         ((GameSprite)element).reset((short)x, (short)y, imageId, (byte)layer);
         break;
      }
      case 1: {
         int imageId = params[3];
         byte frame;
         if ((frame = (byte)params[4]) >= 0) {
            imageId |= frame + 1 << 16;
         }

         byte opacity = (byte)params[5];
         ((GameSprite)element).resetWithOpacity((short)x, (short)y, imageId, (byte)opacity, (byte)layer);
         break;
      }
      case 2: {
         int width = params[3];
         int height = params[4];
         ((GradientBar)element).setGeometry((short)x, (short)y, (short)width, (short)height, 16711935);
         element.layer = (byte)layer;
         break;
      }
      case 3: {
         int width = params[3];
         int height = params[4];
         byte mode = (byte)params[5];
         byte style = (byte)params[6];
         ((TextLabel)element).setLayout((short)x, (short)y, (short)width, (short)height, -1, mode, style, (byte)layer);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Slots without a case give -1.
    */
   public static int mapSlot(int slot) {
      switch(slot) {
      case 0:
      case 1:
         return 3;
      case 2:
         return 4;
      case 3:
         return 5;
      case 4:
      case 5:
         return 2;
      default:
         return -1;
      }
   }

   /**
    * Returns the decoded values of one field of an entry. Fields start after the three header
    * shorts, at element 3, and earlier fields are skipped by size: 3 elements for a reference, and
    * the type's size otherwise. A reference copies the shared table entry it names, and its own
    * third element replaces the last decoded value.
    */
   public static int[] readCtrlFields(int group, int entry, int fieldIndex) {
      short overrideValue = -1;
      int pos = 3;

      for(int i = 0; i < fieldIndex; ++i) {
         if ((ctrlData[group][entry][pos] & 128) != 0) {
            pos += 3;
         } else {
            int fieldType = ctrlData[group][entry][pos] >> 4;
            pos += ctrlSizes[fieldType];
         }
      }

      int type;
      short[] fields;
      if ((ctrlData[group][entry][pos] & 128) != 0) {
         // field refers to an entry of the shared table
         int tableIndex = (ctrlData[group][entry][pos++] & -129) << 8 | ctrlData[group][entry][pos] & 255;
         int tablePos = 0;

         // Table entries have different sizes, so the start is found by walking the entries before
         // it.
         for(int i = 0; i < tableIndex; ++i) {
            int fieldType = ctrlTable[tablePos] >> 4;
            tablePos += ctrlSizes[fieldType];
         }

         type = ctrlTable[tablePos] >> 4;
         fields = new short[ctrlSizes[type]];
         System.arraycopy(ctrlTable, tablePos, fields, 0, fields.length);
         // The value after the index replaces the last decoded value; -1 marks that no replacement
         // applies.
         overrideValue = ctrlData[group][entry][pos + 1];
      } else {
         type = ctrlData[group][entry][pos] >> 4;
         fields = new short[ctrlSizes[type]];
         System.arraycopy(ctrlData[group][entry], pos, fields, 0, fields.length);
      }

      int[] result = decodeFields(fields, type);
      if (overrideValue != -1) {
         result[result.length - 1] = overrideValue;
      }

      return result;
   }

   /**
    * For type 0, params becomes the packed image id with frame, then x and y; other types give
    * null.
    */
   public static int[] decodeCtrl(int[] params) {
      int type = params[0];
      int x = params[1];
      int y = params[2];
      switch(type) {
      case 0:
         int imageId = params[3];
         byte frame;
         if ((frame = (byte)params[4]) >= 0) {
            imageId |= frame + 1 << 16;
         }

         return new int[]{imageId, x, y};
      default:
         return null;
      }
   }

   /**
    * Loops because one read may return fewer bytes than asked for; an exception ends the loop and
    * leaves the rest of buffer unfilled.
    */
   private static void readFully(InputStream stream, byte[] buffer) {
      try {
         int offset;
         for(offset = 0; offset < buffer.length; offset += stream.read(buffer, offset, buffer.length - offset)) {
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads a library's header: a two-byte count, low byte first, then count four-byte offsets
    * measured from the end of that header. With count 3 the data starts at byte 14, so a stored
    * offset of 10 becomes 24. An error is dropped, which can leave offsets[lib] null or partly
    * filled.
    */
   public static void loadIndex(int lib) {
      try {
         // The index is read from the start, so a stream already open is closed first.
         closeStream(lib);
         openStream(lib);
         int low = streams[lib].read() & 255;
         int count = low + ((streams[lib].read() & 255) << 8);
         offsets[lib] = new int[count];
         byte[] table = new byte[4 * count];
         readFully(streams[lib], table);
         int dataStart = 2 + 4 * count;

         for(int i = 0; i < count; ++i) {
            offsets[lib][i] = dataStart + ByteUtil.readInt(table, i * 4, false);
         }

         // The stream now stands just past the table, which loadRange uses as its starting point.
         position[lib] = dataStart;
      } catch (Exception e) {
      }

   }

   /**
    * Copies one record from the open stream into cache, or all of them with -1. The cache has one
    * slot fewer than offsets, because the last offset only ends the last record. loadIndex must
    * have run and the stream must be open, and reading records in rising order avoids reopening.
    */
   public static void loadRange(byte lib, int index) {
      if (cache[lib] == null) {
         cache[lib] = new byte[offsets[lib].length - 1][];
      }

      // -1 loads every record and drops the index afterwards
      boolean loadAll = false;
      int current;
      if (index == -1) {
         loadAll = true;
         current = 0;
      } else {
         current = index;
      }

      do {
         cache[lib][current] = new byte[offsets[lib][current + 1] - offsets[lib][current]];
         // A stream only moves forward, so a record that lies behind the current position means
         // starting again from byte 0.
         if (position[lib] > offsets[lib][current]) {
            closeStream(lib);
            openStream(lib);
         }

         try {
            // skip is given the distance from the current position to the record's start.
            streams[lib].skip(offsets[lib][current] - position[lib]);
            readFully(streams[lib], cache[lib][current]);
         } catch (IOException e) {
         }

         // After the read the stream stands at the record's end, where the next record begins.
         position[lib] = offsets[lib][current + 1];
         ++current;
      } while(current < cache[lib].length && loadAll);

      if (loadAll) {
         offsets[lib] = null;
      }

   }

   /**
    * Unpacks a field's bits into values by type. Every layout begins with the 4-bit type and two
    * 10-bit values and ends with a 6-bit value, the one readCtrlFields may replace. The widths add
    * up to 48 bits for types 0, 2 and 4, 56 for types 1 and 3, and 64 for type 5; other types give
    * null.
    */
   private static int[] decodeFields(short[] data, int type) {
      int[] fields = (int[])null;
      switch(type) {
      case 0:
         fields = new int[6];
         fields[0] = ByteUtil.readBitsShort(4, data, 0);
         fields[1] = ByteUtil.readBitsShort(10, data, 4);
         fields[2] = ByteUtil.readBitsShort(10, data, 14);
         fields[3] = ByteUtil.readBitsShort(10, data, 24);
         fields[4] = ByteUtil.readBitsShort(8, data, 34);
         fields[5] = ByteUtil.readBitsShort(6, data, 42);
         break;
      case 1:
         fields = new int[7];
         fields[0] = ByteUtil.readBitsShort(4, data, 0);
         fields[1] = ByteUtil.readBitsShort(10, data, 4);
         fields[2] = ByteUtil.readBitsShort(10, data, 14);
         fields[3] = ByteUtil.readBitsShort(10, data, 24);
         fields[4] = ByteUtil.readBitsShort(8, data, 34);
         fields[5] = ByteUtil.readBitsShort(8, data, 42);
         fields[6] = ByteUtil.readBitsShort(6, data, 50);
         break;
      case 2:
         fields = new int[6];
         fields[0] = ByteUtil.readBitsShort(4, data, 0);
         fields[1] = ByteUtil.readBitsShort(10, data, 4);
         fields[2] = ByteUtil.readBitsShort(10, data, 14);
         fields[3] = ByteUtil.readBitsShort(9, data, 24);
         fields[4] = ByteUtil.readBitsShort(9, data, 33);
         fields[5] = ByteUtil.readBitsShort(6, data, 42);
         break;
      case 3:
         fields = new int[8];
         fields[0] = ByteUtil.readBitsShort(4, data, 0);
         fields[1] = ByteUtil.readBitsShort(10, data, 4);
         fields[2] = ByteUtil.readBitsShort(10, data, 14);
         fields[3] = ByteUtil.readBitsShort(9, data, 24);
         fields[4] = ByteUtil.readBitsShort(9, data, 33);
         fields[5] = ByteUtil.readBitsShort(5, data, 42);
         fields[6] = ByteUtil.readBitsShort(3, data, 47);
         fields[7] = ByteUtil.readBitsShort(6, data, 50);
         break;
      case 4:
         fields = new int[6];
         fields[0] = ByteUtil.readBitsShort(4, data, 0);
         fields[1] = ByteUtil.readBitsShort(10, data, 4);
         fields[2] = ByteUtil.readBitsShort(10, data, 14);
         fields[3] = ByteUtil.readBitsShort(10, data, 24);
         fields[4] = ByteUtil.readBitsShort(8, data, 34);
         fields[5] = ByteUtil.readBitsShort(6, data, 42);
         break;
      case 5:
         fields = new int[9];
         fields[0] = ByteUtil.readBitsShort(4, data, 0);
         fields[1] = ByteUtil.readBitsShort(10, data, 4);
         fields[2] = ByteUtil.readBitsShort(10, data, 14);
         fields[3] = ByteUtil.readBitsShort(9, data, 24);
         fields[4] = ByteUtil.readBitsShort(9, data, 33);
         fields[5] = ByteUtil.readBitsShort(4, data, 42);
         fields[6] = ByteUtil.readBitsShort(4, data, 46);
         fields[7] = ByteUtil.readBitsShort(8, data, 50);
         fields[8] = ByteUtil.readBitsShort(6, data, 58);
      }

      return fields;
   }

   /**
    * Library 4 has no index: two bytes, low byte first, give the length, and that many bytes
    * follow. The stream is opened and closed here.
    */
   public static void loadRawData() {
      openStream(4);

      try {
         short low = (short)streams[4].read();
         short length = (short)(low | (short)(streams[4].read() << 8));
         rawData = new byte[length];
         readFully(streams[4], rawData);
      } catch (IOException e) {
         e.printStackTrace();
      }

      closeStream(4);
   }

   /**
    * Cuts rawData into records after a two-byte count. Each header byte says which parts follow:
    * bit 7 a two-byte parent, bit 0 a byte count and that many bytes, bit 1 a two-byte count and
    * twice that many bytes. Header 0x03 with 2 bytes and 1 short makes 1 + 1 + 2 + 2 + 2 = 8
    * bytes. rawData is released afterwards, so this runs once per loadRawData.
    */
   public static void splitRawRecords() {
      int pos = 0;
      short count = ByteUtil.readShort(rawData, pos);
      pos += 2;
      records = new byte[count][];

      for(int i = 0; i < count; ++i) {
         int start = pos;
         byte header;
         if (((header = rawData[pos++]) & -128) != 0) {
            pos += 2;
         }

         if ((header & 1) != 0) {
            byte byteCount = rawData[pos++];
            pos += byteCount;
         }

         short shortCount;
         if ((header & 2) != 0) {
            shortCount = ByteUtil.readShort(rawData, pos);
            pos += 2;
            pos += shortCount * 2;
         }

         int length = pos - start;
         records[i] = new byte[length];
         System.arraycopy(rawData, start, records[i], 0, length);
      }

      rawData = null;
      System.gc();
   }

   /**
    * Reads one part of record index: part 2 is the header, part 3 the parent when bit 7 is set,
    * part 0 the byte list widened to shorts, and part 1 the short list. Earlier parts are skipped
    * by their sizes to reach later ones. A part the header lacks gives an empty array, which is
    * what ends the parent walk in updateImages.
    */
   public static short[] getRecordShorts(int index, int part) {
      short header = (short)records[index][0];
      if (part == 2) {
         return new short[]{header};
      } else {
         int pos = 1;
         if ((header & -128) != 0) {
            if (part == 3) {
               short[] parent;
               (parent = new short[1])[0] = ByteUtil.readShort(records[index], 1);
               return parent;
            }

            pos += 2;
         }

         short count;
         if ((header & 1) != 0) {
            count = records[index][pos++];
            short[] values;
            int k;
            if (part == 0) {
               values = new short[count];

               for(k = 0; k < count; ++k) {
                  values[k] = (short)records[index][k + pos];
               }

               return values;
            }

            pos += count;
         }

         if ((header & 2) != 0) {
            count = ByteUtil.readShort(records[index], pos);
            pos += 2;
            if (part == 1) {
               short[] values = new short[count];

               for(int k = 0; k < count; ++k) {
                  values[k] = ByteUtil.readShort(records[index], 2 * k + pos);
               }

               return values;
            }
         }

         return new short[0];
      }
   }

   /**
    * Marks every image needed by record 0, by this record and by each of its ancestors along the
    * parent links, then frees loaded images outside that set unless header bit 2 is set. Returns
    * true if any needed image is not loaded yet. The parent chain must end at a record without bit
    * 7, or the walk never stops.
    */
   public static boolean updateImages(short record) {
      short[] values = getRecordShorts(record, 2);
      boolean keepLoaded = false;
      if ((values[0] & 4) != 0) {
         keepLoaded = true;
      }

      boolean missing = false;

      int i;
      for(i = 0; i < needed.length; ++i) {
         needed[i] = false;
      }

      values = getRecordShorts(0, 1);

      for(i = 0; i < values.length; ++i) {
         needed[values[i]] = true;
      }

      values = getRecordShorts(record, 1);

      for(i = 0; i < values.length; ++i) {
         needed[values[i]] = true;
      }

      for(values = getRecordShorts(record, 3); values.length > 0; values = getRecordShorts(values[0], 3)) {
         short[] parentImages = getRecordShorts(values[0], 1);

         for(i = 0; i < parentImages.length; ++i) {
            needed[parentImages[i]] = true;
         }
      }

      // Only slots 0 to 123 are checked, so slots 124 to 126 are never freed here.
      for(i = 0; i < needed.length; ++i) {
         if (!keepLoaded && images[i] != null && !needed[i]) {
            images[i] = null;
         } else if (!missing && needed[i] && images[i] == null) {
            missing = true;
         }
      }

      return missing;
   }

   /**
    * Prepares loadNextImage after updateImages: it counts the needed images still missing and
    * clears the marks of those already loaded, so the scan visits only missing ones.
    */
   public static void resetLoadCounters() {
      nextIndex = 0;
      loadedCount = 0;
      pendingCount = 0;

      for(int i = 0; i < needed.length; ++i) {
         if (needed[i]) {
            if (images[i] == null) {
               ++pendingCount;
            } else {
               needed[i] = false;
            }
         }
      }

   }

   /**
    * Loads at most one missing image per call and returns false once all pendingCount images have
    * been handled. With images 3 and 9 missing, the first call loads 3, the second loads 9 and the
    * third returns false. A failed load still counts, so the calls come to an end; if loadImage
    * throws, the index is appended to GameView.debugText.
    */
   public static boolean loadNextImage() {
      if (loadedCount == pendingCount) {
         return false;
      } else {
         while(!needed[nextIndex]) {
            ++nextIndex;
         }

         if (images[nextIndex] == null) {
            try {
               loadImage(nextIndex, isFlagSet(nextIndex), null);
            } catch (Throwable e) {
               GameView.debugText = (new StringBuffer()).append(GameView.debugText).append(nextIndex).toString();
            }
         }

         ++nextIndex;
         ++loadedCount;
         return true;
      }
   }
}
