/**
 * Runs up to ten frame-by-frame screen items, one per slot, keeping each slot's state in parallel
 * arrays and one bit per slot in the short masks. startAnimation claims the lowest free slot,
 * shows its first frame through rebuild and, for multi-frame items, starts a scheduler timer.
 * update polls those timers through KeyRegistry, steps the frame with advance, schedules the next
 * delay and rebuilds. rebuild syncs the slot's layer with GameData's control entries, fills the
 * shared depth stacks that labelAt, barAt and spriteAt read, then runs the type handler chosen in
 * handleType. Items that run past their frames end in finishAnimation; removeSlot, removeLast and
 * reset free slots and stop their timers.
 */
public final class ItemManager {
   /**
    * Screen host the handlers use to switch screens, start transitions, show dialogs and read
    * activeStateId, links, rivals and application properties.
    */
   public static Loader loader;
   /**
    * Current frame of each slot; advance moves it by steps, and handlers may overwrite it to jump
    * or rewind.
    */
   public static short[] frames;
   /**
    * Number of frames of each slot's item type, read from GameData.getCount at start; an item with
    * a single frame gets no timer.
    */
   public static short[] frameCounts;
   /**
    * Scheduler handle of each slot's frame timer, or -10 when none runs; reset, removeLast and
    * removeSlot stop any handle that is 0 or more.
    */
   public static byte[] handles;
   /**
    * Frame to jump to when a slot steps past either end; -10 means none, so advance ends the item
    * through finishAnimation instead.
    */
   public static short[] loopFrames;
   /**
    * Item type running in each slot; -10 marks the slot free, which is the value startAnimation
    * searches for.
    */
   public static byte[] types;
   /**
    * Per-slot position offset that rebuild applies to sprites it creates or refreshes; setOffset
    * with a negative index stores it ahead for the next slot to start.
    */
   public static short[] offsetsX;
   public static short[] offsetsY;
   /**
    * Frames moved per advance; startAnimation sets it to 1, and removeSlot only moves it along
    * with its slot.
    */
   public static byte[] steps;
   /**
    * Depth stacks filled by rebuild: element 0 holds how many entries follow, and each entry is
    * the spriteId of one sprite of that depth in layer order. 71 bytes leave room for 70 entries,
    * the size of a layer row. stackFive is depth 5 (labelAt), stackThree depth 3 (spriteAt),
    * stackFour depth 4 (barAt), stackTwo depth 2.
    */
   private static byte[] stackFive;
   private static byte[] stackThree;
   private static byte[] stackFour;
   private static byte[] stackTwo;
   /**
    * Bit n of each mask below belongs to slot n. A set bit here makes advance count frames down
    * instead of up.
    */
   public static short reverseMask;
   /**
    * Set while a slot is paused; update skips paused slots, and the input-release checks ignore
    * them.
    */
   public static short pausedMask;
   /**
    * Set by finishAnimation when a slot's item steps past its frames without a loop frame.
    */
   public static short doneMask;
   /**
    * Set by startAnimation for each slot it fills and cleared only when a slot is released.
    */
   public static short startedMask;
   /**
    * Set while a slot's timer is running; cleared when the timer is paused, stopped or not
    * rescheduled.
    */
   public static short handleMask;
   /**
    * Slots whose sprites are hidden; setHidden changes it and isVisible reads it.
    */
   public static short hiddenMask;
   /**
    * Slots that asked to block input while they animate; input is released once no unpaused slot
    * in this mask remains.
    */
   public static short blockingMask;
   /**
    * Shifted with the other masks when removeSlot compacts the slots.
    */
   public static short flagMask;
   /**
    * Number of slots in use. update, rebuild and the release checks visit slots 0 to count - 1, so
    * in-use slots are expected to sit at the bottom of the arrays; removeSlot keeps them there by
    * shifting.
    */
   public static int count;
   /**
    * Slots currently inside a rebuild; rebuild sets the bit of every slot in use for its whole
    * run, and setOffset does nothing for a locked slot.
    */
   public static int lockMask = 0;

   /**
    * Must run before any other method: allocates the ten slots and the four depth stacks, zeroes
    * the reverse, paused, hidden, blocking, done, started and handle masks, and marks every slot
    * free.
    */
   public static void init(Loader vLoader) {
      loader = vLoader;
      frames = new short[10];
      frameCounts = new short[10];
      handles = new byte[10];
      loopFrames = new short[10];
      types = new byte[10];
      offsetsX = new short[10];
      offsetsY = new short[10];
      steps = new byte[10];
      stackFive = new byte[71];
      stackThree = new byte[71];
      stackFour = new byte[71];
      stackTwo = new byte[71];
      stackFive[0] = 0;
      stackThree[0] = 0;
      stackFour[0] = 0;
      stackTwo[0] = 0;
      reverseMask = 0;
      pausedMask = 0;
      hiddenMask = 0;
      blockingMask = 0;
      doneMask = 0;
      startedMask = 0;
      handleMask = 0;

      // -10 in types is the free-slot marker startAnimation looks for; -10 in handles means no
      // timer.
      for(int i = 0; i < 10; ++i) {
         types[i] = -10;
         handles[i] = -10;
      }

      count = 0;
   }

   /**
    * Starts at frame 0 with the given direction and blocking choice; like every overload here it
    * returns the slot used, or -1 when all ten are taken.
    */
   public static int startAnimation(byte itemType, boolean reverse, boolean blockInput) {
      return startAnimation(itemType, 0, reverse, blockInput);
   }

   /**
    * Starts at startFrame running forward and blocking input while it plays.
    */
   public static int startAnimation(byte itemType, int startFrame) {
      return startAnimation(itemType, startFrame, false, true);
   }

   /**
    * Starts at frame 0 running forward and blocking input.
    */
   public static int startAnimation(byte itemType) {
      return startAnimation(itemType, 0, false, true);
   }

   /**
    * Adds a loop frame: once the item steps past either end it jumps there instead of finishing.
    * It is set after the call because the core startAnimation resets it to -10. Example: with 6
    * frames and loopFrame 2, forward from 5 reaches 6 and jumps to 2.
    */
   public static int startAnimation(byte itemType, int startFrame, int loopFrame, boolean blockInput) {
      int slot = startAnimation(itemType, startFrame, false, blockInput);
      if(slot >= 0) {
         loopFrames[slot] = (short)loopFrame;
      }

      return slot;
   }

   /**
    * Forward start at startFrame with a caller-chosen blocking flag.
    */
   public static int startAnimation(byte itemType, int startFrame, boolean blockInput) {
      return startAnimation(itemType, startFrame, false, blockInput);
   }

   /**
    * Core start: claims the lowest free slot, fills its state, starts its frame timer and shows
    * startFrame at once through rebuild. A type already running can be started again in another
    * slot; indexOf then returns the lower slot.
    */
   public static int startAnimation(byte itemType, int startFrame, boolean reverse, boolean blockInput) {
      System.out.println("starting ani " + itemType);

      int slot;
      // Empty loop body: stops at the first slot whose type is the -10 free marker.
      for(slot = 0; slot < 10 && types[slot] != -10; ++slot) {
      }

      // -1 when every slot is in use; the loopFrame overload tests for a slot of 0 or more before
      // touching its arrays.
      if(slot >= 10) {
         return -1;
      } else {
         steps[slot] = 1;
         types[slot] = itemType;
         frameCounts[slot] = (short)GameData.getCount(itemType);
         frames[slot] = (short)startFrame;
         // Cleared here so a reused slot does not inherit the previous item's loop frame.
         loopFrames[slot] = -10;
         // A set reverseMask bit makes advance step backwards, so reverse starts the animation
         // running toward frame 0.
         if(!reverse) {
            reverseMask = (short)(reverseMask & ~(1 << slot));
         } else {
            reverseMask = (short)(reverseMask | 1 << slot);
         }

         // A reused slot must not keep paused or done bits from its previous item.
         pausedMask = (short)(pausedMask & ~(1 << slot));
         doneMask = (short)(doneMask & ~(1 << slot));
         startedMask = (short)(startedMask | 1 << slot);
         // Single-frame items get no timer and leave blockingMask untouched, so they never block
         // input from here.
         if(frameCounts[slot] > 1) {
            if(blockInput) {
               blockingMask = (short)(blockingMask | 1 << slot);
               GameView.setInputBlocked(true);
            } else {
               blockingMask = (short)(blockingMask & ~(1 << slot));
            }

            short delay;
            // The first timer uses frame 0's delay even when startFrame is not 0. A delay of 0 or
            // less, which includes any high byte of 128 or more since the short turns negative,
            // leaves the item without a timer, so it stays on its frame until something else moves
            // it.
            if((delay = frameValue(slot, 0)) > 0) {
               // The timer's event id is 50 plus the slot; update later asks the scheduler for the
               // handle's event and tests it with KeyRegistry.isKeyDown.
               handles[slot] = (byte)EventScheduler.start(delay, 50 + slot, false);
               EventScheduler.resume(handles[slot]);
               handleMask = (short)(handleMask | 1 << slot);
            } else {
               handles[slot] = -10;
            }
         } else {
            handles[slot] = -10;
         }

         // count grows before rebuild so rebuild's lock loop also covers the new slot when it is
         // slot count.
         ++count;
         rebuild(slot, frames[slot]);
         return slot;
      }
   }

   /**
    * -10 is what indexOf returns for a type that is not running, so its result can be passed
    * straight in as a no-op. Asking for the state already set also returns early, skipping the
    * repaint.
    */
   public static void setHidden(int idx, boolean hidden) {
      if(idx == -10) {
         return;
      } else if(hidden == ((hiddenMask & 1 << idx) != 0)) {
         return;
      } else {
         if(hidden) {
            hiddenMask = (short)(hiddenMask | 1 << idx);
         } else {
            hiddenMask = (short)(hiddenMask & ~(1 << idx));
         }

         refreshSprites(idx);
      }
   }

   /**
    * True when the slot's hidden bit is clear; it does not check whether the slot is in use.
    */
   public static boolean isVisible(int idx) {
      return (hiddenMask & 1 << idx) == 0;
   }

   /**
    * Negative indexes, such as -10 from indexOf, are ignored. Pausing stops the slot's timer and
    * may release input; unpausing unpauses and restarts the timer and blocks input again if the
    * slot asked for it.
    */
   public static void setPaused(int idx, boolean paused) {
      if(idx < 0) {
         return;
      } else {
         if(paused) {
            pausedMask = (short)(pausedMask | 1 << idx);
            // Only multi-frame items whose frame 0 delay is positive and that hold a handle have a
            // timer to pause; the check reads frame 0's delay, not the current frame's.
            if(frameCounts[idx] > 1) {
               short delay;
               if((delay = frameValue(idx, 0)) > 0 && handles[idx] >= 0) {
                  EventScheduler.pause(handles[idx]);
                  handleMask = (short)(handleMask & ~(1 << idx));
               }
            }

            // input stays blocked while any other unpaused animation still requests it
            short remaining = (short)(blockingMask & ~(1 << idx));

            // Example: with slots 1 and 3 blocking and slot 3 already paused, pausing slot 1
            // leaves remaining at 0, so input is released.
            for(int i = 0; i < count; ++i) {
               if(i != idx && (pausedMask & 1 << i) != 0) {
                  remaining = (short)(remaining & ~(1 << i));
               }
            }

            if(remaining == 0) {
               GameView.setInputBlocked(false);
            }
         } else {
            pausedMask = (short)(pausedMask & ~(1 << idx));
            // Input is blocked again only for a multi-frame item whose blocking bit is still set.
            if(frameCounts[idx] > 1) {
               short delay;
               if((delay = frameValue(idx, 0)) > 0 && handles[idx] >= 0) {
                  // The handle's timer is unpaused and restarted, then counted as running again in
                  // handleMask.
                  EventScheduler.unpause(handles[idx]);
                  EventScheduler.restart(handles[idx]);
                  handleMask = (short)(handleMask | 1 << idx);
               }

               if((blockingMask & 1 << idx) != 0) {
                  GameView.setInputBlocked(true);
               }
            }
         }

      }
   }

   /**
    * Changes the direction advance uses from the next step on; negative indexes are ignored and
    * the current frame is left as it is.
    */
   public static void setReverse(int idx, boolean active) {
      if(idx < 0) {
         return;
      } else if(!active) {
         reverseMask = (short)(reverseMask & ~(1 << idx));
      } else {
         reverseMask = (short)(reverseMask | 1 << idx);
      }
   }

   private static boolean isForward(int idx) {
      return (reverseMask & 1 << idx) == 0;
   }

   /**
    * Returns the index-th depth-5 sprite of the last rebuild, looked up in itemIdx's layer by its
    * stored spriteId; index 0 reads stack element 1 because element 0 is the size. The ids belong
    * to whichever slot was rebuilt last, so the handlers call it with the slot being rebuilt.
    */
   private static TextLabel labelAt(int itemIdx, int index) {
      return (TextLabel)GameView.layers[itemIdx][stackFive[index + 1]];
   }

   /**
    * Same lookup as labelAt for the index-th depth-4 sprite, cast to GradientBar.
    */
   private static GradientBar barAt(int itemIdx, int index) {
      return (GradientBar)GameView.layers[itemIdx][stackFour[index + 1]];
   }

   /**
    * Same lookup for the index-th depth-3 sprite, cast to GameSprite.
    */
   private static GameSprite spriteAt(int itemIdx, int index) {
      return (GameSprite)GameView.layers[itemIdx][stackThree[index + 1]];
   }

   /**
    * Brings slot idx's layer in line with the control entries of newFrame, fills the depth stacks
    * and then runs the type handler. Sprite j is reused when the layer already has an entry at j
    * whose depth equals the depth entry j maps to; otherwise a new element replaces it or, past
    * the layer's end, is appended.
    */
   private static void rebuild(int idx, int newFrame) {
      // The stacks are shared by all slots, so they are emptied first; afterwards they describe
      // only slot idx.
      stackFive[0] = 0;
      stackThree[0] = 0;
      stackFour[0] = 0;
      stackTwo[0] = 0;

      int i;
      // Every slot in use is locked while the frame is built and the handler runs, so setOffset
      // calls made meanwhile are ignored.
      for(i = 0; i < count; ++i) {
         lock(i);
      }

      // Number of control entries for this frame; each entry yields one sprite.
      int ctrlCount = GameData.getCtrlValue(types[idx], newFrame);

      int j;
      for(j = 0; j < ctrlCount; ++j) {
         int[] ctrlEntry = GameData.readCtrlFields(types[idx], newFrame, j);
         Sprite sprite;
         boolean newSprite = false;
         if(j < GameView.layerCounts[idx]) {
            Sprite existingSprite;
            // A reused sprite is repainted, updated from the entry, re-offset, made active and
            // raised on top; a different depth means it cannot be reused, so a fresh element takes
            // its place.
            if((existingSprite = GameView.layers[idx][j]).depth == GameData.mapSlot(ctrlEntry[0])) {
               existingSprite.requestRepaint(Sprite.ALWAYS_PAINT);
               GameData.updateElement(existingSprite, ctrlEntry);
               sprite = existingSprite;
               if(offsetX(idx) != 0 || offsetY(idx) != 0) {
                  sprite.setPosition(offsetX(idx), offsetY(idx));
               }

               sprite.active = true;
               sprite.requestRepaint(Sprite.ON_TOP);
            } else {
               sprite = GameData.createElement(ctrlEntry);
               GameView.replaceSprite(existingSprite, sprite, false);
               newSprite = true;
            }
         } else {
            sprite = GameData.createElement(ctrlEntry);
            GameView.addToLayer(idx, sprite);
            newSprite = true;
         }

         // A new sprite takes the slot's offset too.
         if(newSprite && (offsetX(idx) != 0 || offsetY(idx) != 0)) {
            sprite.setPosition(offsetX(idx), offsetY(idx));
         }

         // index sprites by depth; element 0 of each stack holds its size
         switch(sprite.depth) {
         case 2:
            stackTwo[++stackTwo[0]] = sprite.spriteId;
            break;
         case 3:
            stackThree[++stackThree[0]] = sprite.spriteId;
            break;
         case 4:
            stackFour[++stackFour[0]] = sprite.spriteId;
            break;
         case 5:
            // Depth 5 falls into the empty default; sprites of any other depth are not indexed.
            stackFive[++stackFive[0]] = sprite.spriteId;
         default:
         }
      }

      // Sprites from index j, the entry count, upward are dropped; with no entries the layer is
      // emptied.
      GameView.truncateLayer(j, idx);
      // Star marks for the slot are cleared on each rebuild, so handlers re-add the ones their
      // frame needs with GameView.addStar.
      GameView.removeStars(idx, GameView.starCounts[idx]);
      // The handler runs while the stacks still describe this slot and all slots are locked.
      handleType(idx, newFrame);

      // Unlocks every slot in use at this point, including any the handler started meanwhile.
      for(i = 0; i < count; ++i) {
         unlock(i);
      }

   }

   /**
    * First slot holding itemType, scanning all ten, or -10 when none does; setHidden and setPaused
    * both ignore that -10.
    */
   public static int indexOf(int itemType) {
      for(int i = 0; i < 10; ++i) {
         if(types[i] == itemType) {
            return i;
         }
      }

      return -10;
   }

   /**
    * 0 for a negative index, so indexOf's -10 can be passed in.
    */
   public static int offsetX(int idx) {
      if(idx < 0) {
         return 0;
      } else {
         return offsetsX[idx];
      }
   }

   private static int offsetY(int idx) {
      if(idx < 0) {
         return 0;
      } else {
         return offsetsY[idx];
      }
   }

   // 16-bit little-endian frame delay from the control data
   private static short frameValue(int idx, int frame) {
      byte itemType = types[idx];
      short hi;
      short delay;
      // Example: entry bytes 44 and 1 give (1 << 8) | 44 = 300. A high byte of 128 or more makes
      // the short negative, which every caller treats as no delay.
      return delay = (short)((hi = (short)((GameData.ctrlData[itemType][frame][1] & 255) << 8)) | (short)(GameData.ctrlData[itemType][frame][0] & 255));
   }

   public static void update() {
      for(int i = 0; i < count; ++i) {
         int idx = i;
         // The timer is looked up by its handle rather than by 50 + slot, so a handle moved down
         // by removeSlot still fires for its new slot.
         if(i >= 0 && (pausedMask & 1 << idx) == 0 && handles[idx] != -10 && KeyRegistry.isKeyDown(EventScheduler.getEvent(handles[idx]))) {
            // The handle is cleared before advance, so an item that finishes keeps no handle.
            handles[idx] = -10;
            // advance returns -10 when the item has finished; nothing is then rescheduled or
            // rebuilt here.
            if(advance(idx) != -10) {
               // Each step re-blocks input for a blocking slot, undoing a release made by another
               // slot's pause or finish.
               if((blockingMask & 1 << idx) != 0) {
                  GameView.setInputBlocked(true);
               }

               short delay;
               // The delay comes from the frame just reached; 0 or less leaves the item stopped on
               // it.
               if((delay = frameValue(idx, frames[idx])) > 0) {
                  handles[idx] = (byte)EventScheduler.start(delay, 50 + idx, false);
                  EventScheduler.resume(handles[idx]);
                  handleMask = (short)(handleMask | 1 << idx);
               } else {
                  handles[idx] = -10;
                  handleMask = (short)(handleMask & ~(1 << idx));
               }

               rebuild(idx, frames[idx]);
            }
         }
      }

   }

   /**
    * Moves one step forward, or backward while the reverseMask bit is set. With 4 frames, forward
    * from 3 gives 4 and backward from 0 gives -1; both are out of range. The animation then jumps
    * to its saved frame if it has one, else it is finished and -10 is returned.
    */
   private static int advance(int idx) {
      if((reverseMask & 1 << idx) == 0) {
         frames[idx] = (short)(frames[idx] + steps[idx]);
      } else {
         frames[idx] = (short)(frames[idx] - steps[idx]);
      }

      if(frames[idx] >= frameCounts[idx] || frames[idx] < 0) {
         if(loopFrames[idx] == -10) {
            // finishAnimation takes the type, not the slot, and finds the slot again through
            // indexOf.
            finishAnimation(types[idx], frames[idx]);
            return -10;
         } else {
            // Example: loopFrames 2 with 6 frames: forward from 5 reaches 6 and continues from 2.
            frames[idx] = loopFrames[idx];
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Releases every slot in use: empties their layers and stars, frees all ten types, stops
    * timers, clears most masks and all offsets and re-enables the menu bar. Nothing happens when
    * no slot is in use. reverseMask keeps its bits, but startAnimation sets or clears the bit of
    * each slot it fills.
    */
   public static void reset() {
      if(count <= 0) {
         return;
      } else {
         int i;
         for(i = 0; i < count; ++i) {
            for(int j = 0; j < GameView.layerCounts[i]; ++j) {
               GameView.layers[i][j] = null;
            }

            GameView.layerCounts[i] = 0;
         }

         for(i = 0; i < count; ++i) {
            GameView.removeStars(i, GameView.starCounts[i]);
         }

         for(i = 0; i < 10; ++i) {
            types[i] = -10;
         }

         // Only handles of 0 or more are live; -10 marks none.
         for(i = 0; i < count; ++i) {
            if(handles[i] >= 0) {
               EventScheduler.stop(handles[i]);
               handles[i] = -10;
            }
         }

         count = 0;
         hiddenMask = 0;
         blockingMask = 0;
         pausedMask = 0;
         doneMask = 0;
         startedMask = 0;
         handleMask = 0;
         GameView.menuBar.setEnabled(true);

         // Offsets are cleared for all ten slots, including one stored ahead by setOffset with a
         // negative index.
         for(i = 0; i < offsetsX.length; ++i) {
            offsetsX[i] = 0;
            offsetsY[i] = 0;
         }

      }
   }

   /**
    * Releases the top howMany slots, count - howMany to count - 1; 0 does nothing and howMany of
    * count or more resets everything. Example: with count 5 and howMany 2, slots 3 and 4 are freed
    * and count becomes 3.
    */
   public static void removeLast(int howMany) {
      if(howMany == 0) {
         return;
      } else if(howMany >= count) {
         reset();
      } else {
         for(int i = count - howMany; i < count; ++i) {
            types[i] = -10;
            // The stopped handle keeps its value; the slot's type is already -10, and
            // startAnimation sets handles on every path when it reuses the slot.
            if(handles[i] >= 0) {
               EventScheduler.stop(handles[i]);
            }

            startedMask = (short)(startedMask & ~(1 << i));
            doneMask = (short)(doneMask & ~(1 << i));
            pausedMask = (short)(pausedMask & ~(1 << i));
            hiddenMask = (short)(hiddenMask & ~(1 << i));
            blockingMask = (short)(blockingMask & ~(1 << i));
            handleMask = (short)(handleMask & ~(1 << i));
            GameView.removeStars(i, GameView.starCounts[i]);
            GameView.truncateLayer(0, i);
         }

         count -= howMany;
         // Input is released if none of the remaining slots is both blocking and unpaused.
         if(GameView.inputBlocked) {
            boolean anyBlocking = false;

            for(int j = 0; j < count; ++j) {
               if((blockingMask & 1 << j) != 0 && (pausedMask & 1 << j) == 0) {
                  anyBlocking = true;
                  break;
               }
            }

            if(!anyBlocking) {
               GameView.setInputBlocked(false);
            }
         }
      }

   }

   /**
    * Removes the first slot running itemType and shifts each higher slot down by one, keeping
    * in-use slots contiguous from 0; any slot index held above it must be looked up again. Does
    * nothing when the type is not running.
    */
   public static void removeSlot(int itemType) {
      int slot;
      if((slot = indexOf(itemType)) != 10 && slot != -10) {
         if(handles[slot] >= 0) {
            EventScheduler.stop(handles[slot]);
            handles[slot] = -10;
            handleMask = (short)(handleMask & ~(1 << slot));
         }

         GameView.removeStars(slot, GameView.starCounts[slot]);
         GameView.truncateLayer(0, slot);

         // Each field of the next slot moves down one; timer handles move with their slots and
         // their scheduler events are not renumbered.
         for(int i = slot; i < count - 1; ++i) {
            types[i] = types[i + 1];
            handles[i] = handles[i + 1];
            GameView.layers[i] = GameView.layers[i + 1];
            GameView.layerCounts[i] = GameView.layerCounts[i + 1];
            steps[i] = steps[i + 1];
            frameCounts[i] = frameCounts[i + 1];
            frames[i] = frames[i + 1];
            loopFrames[i] = loopFrames[i + 1];
            offsetsX[i] = offsetsX[i + 1];
            offsetsY[i] = offsetsY[i + 1];
         }

         // drop the slot's bit from every mask, shifting the higher slots down
         startedMask = (short)((startedMask & ~((1 << slot + 1) - 1)) >> 1 | startedMask & (1 << slot) - 1);
         // Example with slot 1 removed from binary 1011: the bits above slot 1 (1000) shift to
         // 100, the bit below (1) stays, giving 101, so old slots 2 and 3 become slots 1 and 2.
         handleMask = (short)((handleMask & ~((1 << slot + 1) - 1)) >> 1 | handleMask & (1 << slot) - 1);
         doneMask = (short)((doneMask & ~((1 << slot + 1) - 1)) >> 1 | doneMask & (1 << slot) - 1);
         reverseMask = (short)((reverseMask & ~((1 << slot + 1) - 1)) >> 1 | reverseMask & (1 << slot) - 1);
         pausedMask = (short)((pausedMask & ~((1 << slot + 1) - 1)) >> 1 | pausedMask & (1 << slot) - 1);
         flagMask = (short)((flagMask & ~((1 << slot + 1) - 1)) >> 1 | flagMask & (1 << slot) - 1);
         lockMask = (short)((lockMask & ~((1 << slot + 1) - 1)) >> 1 | lockMask & (1 << slot) - 1);
         blockingMask = (short)((blockingMask & ~((1 << slot + 1) - 1)) >> 1 | blockingMask & (1 << slot) - 1);
         hiddenMask = (short)((hiddenMask & ~((1 << slot + 1) - 1)) >> 1 | hiddenMask & (1 << slot) - 1);
         --count;
         types[count] = -10;
         handles[count] = -10;
         GameView.layerCounts[count] = 0;
         // Layer rows were moved by reference, so the old top row is also held by slot count - 1;
         // a fresh 70-entry array keeps the two from sharing sprites.
         GameView.layers[count] = null;
         GameView.layers[count] = new Sprite[70];
         // Same release check as removeLast, run over the compacted slots.
         if(GameView.inputBlocked) {
            boolean anyBlocking = false;

            for(int i = 0; i < count; ++i) {
               if((blockingMask & 1 << i) != 0 && (pausedMask & 1 << i) == 0) {
                  anyBlocking = true;
                  break;
               }
            }

            if(!anyBlocking) {
               GameView.setInputBlocked(false);
            }
         }

      }
   }

   /**
    * Moves slot idx's sprites to a new offset and stores it for rebuild. A negative idx stores the
    * offset under index count, the slot startAnimation fills next while slots are contiguous, so
    * an item can be placed before it starts. Nothing happens while the slot is locked by a
    * rebuild.
    */
   public static void setOffset(int idx, short x, short y) {
      if(isLocked(idx)) {
         return;
      } else {
         if(idx < 0) {
            idx = count;
         } else {
            // Each non-null sprite in the whole row, not only the first layerCounts entries, is
            // passed the difference between the new and the stored offset before the new offset is
            // stored.
            for(int i = 0; i < GameView.layers[idx].length; ++i) {
               if(null != GameView.layers[idx][i]) {
                  GameView.layers[idx][i].setPosition(x - offsetsX[idx], y - offsetsY[idx]);
               }
            }

            refreshSprites(idx);
         }

         offsetsX[idx] = x;
         offsetsY[idx] = y;
      }
   }

   /**
    * Runs the end action of a type that stepped past its frames without a loop frame, then marks
    * its slot done, drops it from blockingMask and releases input if no unpaused blocking slot is
    * left. Types without an action get frame 0 and a pause; no rebuild follows, so the sprites
    * keep showing the last frame built.
    */
   private static void finishAnimation(int type, int frame) {
      int slot = indexOf(type);
      switch(type) {
      case 1:
         openMenu();
         break;
      case 6:
         sendKey();
         break;
      case 8:
         hideItem();
         break;
      case 9:
         sendKeyAlt();
         break;
      case 45:
         applyScore();
         break;
      case 55:
         startOpening();
         break;
      default:
         frames[slot] = 0;
         setPaused(slot, true);
      }

      doneMask = (short)(doneMask | 1 << slot);
      blockingMask = (short)(blockingMask & ~(1 << slot));
      // Example: slot 1 finishing with blockingMask 110 leaves 100; if slot 2 is paused its bit is
      // cleared too, remaining becomes 0 and input is released.
      short remaining = blockingMask;

      for(int idx = 0; idx < count; ++idx) {
         if((pausedMask & 1 << idx) != 0) {
            remaining = (short)(remaining & ~(1 << idx));
         }
      }

      if(remaining == 0) {
         GameView.setInputBlocked(false);
      }

   }

   /**
    * Chooses the frame handler by item type; rebuild calls it once the slot's sprites and depth
    * stacks are in place. Types listed with default, and any type not listed, have no handler.
    */
   private static void handleType(int idx, int newFrame) {
      switch(types[idx]) {
      case 0:
         updateStep(idx, newFrame);
         break;
      case 1:
         clearFlag();
         break;
      case 2:
         updateProgress(idx, newFrame);
         break;
      case 3:
         setupPanel(idx);
         break;
      case 4:
         handleLevel(idx, newFrame);
         break;
      case 5:
         activate(idx);
         break;
      case 6:
      case 8:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 28:
      case 48:
      default:
         break;
      case 7:
         handlePhaseIntro(idx, newFrame);
         break;
      case 9:
         placeModel(idx, newFrame);
         break;
      case 18:
         clearHighlight(idx);
         break;
      case 19:
         handleMode(idx, newFrame);
         break;
      case 20:
         handleConfirm(idx);
         break;
      case 27:
         deactivate(idx);
         break;
      case 29:
         finishA(idx, newFrame);
         break;
      case 30:
         finishB(idx, newFrame);
         break;
      case 31:
         finishC(idx, newFrame);
         break;
      case 32:
         finishD(idx, newFrame);
         break;
      case 33:
         handleProgress(idx, newFrame);
         break;
      case 34:
         fillInfo(idx);
         break;
      case 35:
         fillStats(idx);
         break;
      case 36:
         refreshStats(idx, newFrame);
         break;
      case 37:
         refreshStatsColor(idx, newFrame);
         break;
      case 38:
         refreshStatsOnly(idx, newFrame);
         break;
      case 39:
         buildHud(idx);
         break;
      case 40:
         layoutSlots(idx);
         break;
      case 41:
         hideExtra(idx);
         break;
      case 42:
         handleEndA(idx, newFrame);
         break;
      case 43:
         handleEndB(idx, newFrame);
         break;
      case 44:
         handleScore(idx, newFrame);
         break;
      case 46:
         handleTrigger(idx, newFrame);
         break;
      case 47:
         buildCursor(idx);
         break;
      case 49:
         handleCategory(idx, newFrame);
         break;
      case 50:
         listSlots(idx);
         break;
      case 51:
         refreshPair(idx);
         break;
      case 52:
         setDim(idx);
         break;
      case 53:
         setLevelIcon(idx);
         break;
      case 54:
         buildHighScores(idx);
         break;
      case 55:
         placeRivals(idx);
         break;
      case 57:
         updateLabel(idx, newFrame);
         break;
      case 58:
         buildHeader(idx);
         break;
      case 59:
         handleTileRows(idx, newFrame);
         break;
      case 60:
         handleMarker(idx, newFrame);
         break;
      case 63:
         handleCounter(idx, newFrame);
         break;
      case 64:
         handleTrack(idx, newFrame);
         break;
      case 65:
         handleModeSelect(idx, newFrame);
         break;
      case 66:
         setupLinks(idx);
      }

   }

   /**
    * False for a type that is not running; otherwise the paused bit of the lowest slot running it.
    */
   public static boolean isPaused(byte type) {
      int testIdx;
      if((testIdx = indexOf(type)) < 0) {
         return false;
      } else {
         return (pausedMask & 1 << testIdx) != 0;
      }
   }

   /**
    * Requests an on-top repaint for each of the slot's layerCounts sprites.
    */
   private static void refreshSprites(int idx) {
      for(int i = 0; i < GameView.layerCounts[idx]; ++i) {
         GameView.layers[idx][i].requestRepaint(Sprite.ON_TOP);
      }

   }

   /**
    * Sets the frame without rebuilding, so the change shows at the next rebuild, and the next
    * timer step moves on from it.
    */
   public static void setFrame(int idx, int newFrame) {
      frames[idx] = (short)newFrame;
   }

   /**
    * Jumps the slot running itemType to newFrame and rebuilds it at once, which also runs its
    * handler; an unknown type is ignored. Handlers call it for their own and other slots, so
    * rebuilds nest, and each nested one empties and refills the shared depth stacks for its own
    * slot.
    */
   public static void setFrameFor(int itemType, int newFrame) {
      int idx;
      if((idx = indexOf(itemType)) < 0) {
         return;
      } else {
         frames[idx] = (short)newFrame;
         rebuild(idx, newFrame);
      }
   }

   private static boolean isLocked(int idx) {
      if((lockMask & 1 << idx) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * lock and unlock are called only by rebuild, around building the frame and running its
    * handler.
    */
   private static void lock(int idx) {
      lockMask = (short)(lockMask | 1 << idx);
   }

   private static void unlock(int idx) {
      lockMask = (short)(lockMask & ~(1 << idx));
   }

   /**
    * First depth-3 sprite of slot itemIdx whose image index equals the low word of marker and
    * whose frame index equals the high word minus 1, or null. It scans the layer itself, so unlike
    * spriteAt it works for any slot.
    */
   public static GameSprite findSprite(int itemIdx, int marker) {
      for(int i = 0; i < GameView.layerCounts[itemIdx]; ++i) {
         Sprite item;
         if((item = GameView.layers[itemIdx][i]).depth == 3 && ((GameSprite)item).imageIndex == GameData.lowWord(marker) && ((GameSprite)item).frameIndex == GameData.highWord(marker) - 1) {
            return (GameSprite)item;
         }
      }

      return null;
   }

   /**
    * Type 1 runs this on each frame it is rebuilt at; the field is set directly, not through
    * GameView.setInputBlocked.
    */
   private static void clearFlag() {
      GameView.inputBlocked = false;
   }

   /**
    * Menu row strip for type 0: depth-3 sprites 3, 4 and 5 show row images from column 1 of
    * layoutData for GameConfig.menuGroup, chosen around menuRow.
    */
   private static void updateStep(int idx, int newFrame) {
      GameSprite nextRowSprite = spriteAt(idx, 3);
      GameSprite rowSprite = spriteAt(idx, 4);
      GameSprite prevRowSprite = spriteAt(idx, 5);
      // Frames 0 to 3 choose which three neighbouring rows are shown, depending on direction.
      // Later frames always show menuRow + 1, menuRow and menuRow - 1.
      if(newFrame <= 3) {
         if(isForward(idx)) {
            if(newFrame < 3) {
               nextRowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow][1]);
               // Subtracting past 0 wraps to the end of the table: with 5 rows and menuRow 0,
               // menuRow - 1 selects row 4. Adding past the end wraps through %.
               rowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow - 1 < 0?GameConfig.menuRow - 1 + ResourceTable.layoutData[GameConfig.menuGroup].length:GameConfig.menuRow - 1][1]);
               prevRowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow - 2 < 0?GameConfig.menuRow - 2 + ResourceTable.layoutData[GameConfig.menuGroup].length:GameConfig.menuRow - 2][1]);
            } else {
               // Forward frame 3 already shows menuRow + 1, menuRow and menuRow - 1, one row later
               // than forward frames 0 to 2.
               nextRowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][(GameConfig.menuRow + 1) % ResourceTable.layoutData[GameConfig.menuGroup].length][1]);
               rowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow][1]);
               prevRowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow - 1 < 0?GameConfig.menuRow - 1 + ResourceTable.layoutData[GameConfig.menuGroup].length:GameConfig.menuRow - 1][1]);
            }
         } else if(newFrame < 3) {
            nextRowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][(GameConfig.menuRow + 1) % ResourceTable.layoutData[GameConfig.menuGroup].length][1]);
            rowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow][1]);
            prevRowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow - 1 < 0?GameConfig.menuRow - 1 + ResourceTable.layoutData[GameConfig.menuGroup].length:GameConfig.menuRow - 1][1]);
         } else {
            nextRowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][(GameConfig.menuRow + 2) % ResourceTable.layoutData[GameConfig.menuGroup].length][1]);
            rowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][(GameConfig.menuRow + 1) % ResourceTable.layoutData[GameConfig.menuGroup].length][1]);
            prevRowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow][1]);
         }
      } else {
         nextRowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][(GameConfig.menuRow + 1) % ResourceTable.layoutData[GameConfig.menuGroup].length][1]);
         rowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow][1]);
         prevRowSprite.setFromCode(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow - 1 < 0?GameConfig.menuRow - 1 + ResourceTable.layoutData[GameConfig.menuGroup].length:GameConfig.menuRow - 1][1]);
      }

      // On the last frame the strip pauses, label 0 shows column 0 of the selected row and, while
      // a type 64 item runs, the timer of event 60 is restarted or, if none exists, started with
      // 2000.
      if(newFrame == frameCounts[idx] - 1) {
         setPaused(idx, true);
         TextLabel labelSprite;
         (labelSprite = labelAt(idx, 0)).setResource(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow][0]);
         if(indexOf(64) != -10) {
            int timerHandle;
            if((timerHandle = EventScheduler.findByType((byte)60)) != -1) {
               EventScheduler.restart(timerHandle);
               EventScheduler.resume(timerHandle);
            } else {
               EventScheduler.resume(EventScheduler.start(2000, 60, false));
            }
         }
      }

      // Running backwards into frame 0 sets frame 3 and turns forward, so the next step shows
      // frame 4: a reverse pass bounces back into the forward run instead of finishing.
      if(newFrame == 0 && !isForward(idx)) {
         frames[idx] = 3;
         setReverse(idx, false);
      }

   }

   /**
    * End action run by finishAnimation when a type 1 item finishes.
    */
   private static void openMenu() {
      loader.switchScreen((short)4, (short)31);
   }

   /**
    * Dialog panel for type 2 and, through handleProgress, type 33: earlier frames set a transition
    * on every depth-3 sprite, the last frame fills the text and pauses, and reversing into frame 0
    * returns the loader to GameConfig.dialogReturnState.
    */
   private static void updateProgress(int idx, int newFrame) {
      if(newFrame == frameCounts[idx] - 1) {
         byte[] text;
         // Messages 74 and 75 get '%' replaced by the current result and '#' by the stored best.
         // Message 151 gets '#' replaced by the chosen link's application property.
         if(GameConfig.dialogText != 74 && GameConfig.dialogText != 75) {
            if(GameConfig.dialogText == 151) {
               byte[] textArr = GameData.getBytes(GameConfig.dialogText);
               text = TextLabel.replaceBytes(textArr, "#".getBytes(), loader.appPropertyValues[GameConfig.linkIndex].getBytes());
               labelAt(idx, 0).setText(text);
            } else {
               labelAt(idx, 0).setResource(GameConfig.dialogText);
            }
         } else {
            // Example for message 74 in a timed round with roundScore 12 and a stored best of 20:
            // '%' becomes 12 and '#' becomes 20.
            int shown = GameConfig.timedRound?GameLogic.roundScore:GameLogic.clock;
            byte[] withValue = TextLabel.replaceBytes(GameData.getBytes(GameConfig.dialogText), "%".getBytes(), (new StringBuffer()).append(shown).append("").toString().getBytes());
            int best = GameConfig.timedRound?GameLogic.readPair(GameLogic.timedLevel, true):GameLogic.readPair(GameLogic.freeLevel, false);
            text = TextLabel.replaceBytes(withValue, "#".getBytes(), (new StringBuffer()).append(best).append("").toString().getBytes());
            labelAt(idx, 0).setText(text);
         }

         // The arrow sprites, entries 1 and 2 of this type, are then shown according to the
         // label's scrolling and overflowing flags after centering.
         labelAt(idx, 0).centerScroll();
         GameView.addStar(labelAt(idx, 0));
         setPaused(idx, true);

         for(int i = 0; i < GameView.layerCounts[idx]; ++i) {
            if(GameView.layers[idx][i].depth == 3 && ((GameSprite)GameView.layers[idx][i]).imageIndex == 23) {
               GameView.addStar(GameView.layers[idx][i]);
            }
         }

         byte type;
         GameView.getSpriteAt(type = types[idx], 1).setActive(((TextLabel)GameView.getSpriteAt(type, 0)).scrolling);
         GameView.getSpriteAt(type, 2).setActive(((TextLabel)GameView.getSpriteAt(type, 0)).overflowing);
         // The first depth-3 sprite's effect is switched off once the panel is complete.
         spriteAt(idx, 0).effectType = 0;
      } else {
         for(int i = 0; i < GameView.layerCounts[idx]; ++i) {
            if(GameView.layers[idx][i].depth == 3) {
               ((GameSprite)GameView.layers[idx][i]).effectType = 1;
               ((GameSprite)GameView.layers[idx][i]).transitionProgress = (byte)(newFrame * 100 / (frameCounts[idx] - 1));
            }
         }
      }

      if(newFrame == 0 && !isForward(idx)) {
         loader.returnToState(GameConfig.dialogReturnState);
      }

   }

   /**
    * Type 57: on the last frame shows GameConfig.dialogText and centers it.
    */
   private static void updateLabel(int idx, int newFrame) {
      if(newFrame == frameCounts[idx] - 1) {
         labelAt(idx, 0).setResource(GameConfig.dialogText);
         labelAt(idx, 0).centerScroll();
      }

   }

   /**
    * Type 3 on every frame: message label, starred, with the arrow sprites depth-3 entries 2 and 3
    * shown by the label's scrolling and overflowing flags.
    */
   private static void setupPanel(int idx) {
      TextLabel label;
      (label = labelAt(idx, 0)).setResource(GameConfig.messageText);
      GameView.addStar(label);
      GameSprite spriteMatch;
      (spriteMatch = spriteAt(idx, 2)).setActive(label.scrolling);
      GameView.addStar(spriteMatch);
      GameSprite spriteOverflow;
      (spriteOverflow = spriteAt(idx, 3)).setActive(label.overflowing);
      GameView.addStar(spriteOverflow);
      barAt(idx, 0).color1 = 10682368;
   }

   /**
    * Question flow for type 4, keyed on frames 5, 6, above 6 and the last frame, and on screen 7
    * or 17. Labels 0 and 1 swap between the question and the answer text,
    * candidates[questionIndex] + 1 + answerIndex * 2.
    */
   private static void handleLevel(int idx, int newFrame) {
      // Frame 5 puts the question on label 0 and the current answer on label 1, gives input back
      // and removes the type 5 item.
      if(newFrame == 5) {
         GameLogic.lastMove = -1;
         setPaused(indexOf(4), true);
         TextLabel topLabel;
         (topLabel = labelAt(idx, 0)).font = 1;
         TextLabel.pendingSearch = "%/%".getBytes();
         // "%/%" becomes "position/total": with questionIndex 2 on screen 7 it reads "3/15"; on
         // other screens the total is 7.
         TextLabel.pendingReplace = (new StringBuffer()).append(GameLogic.questionIndex + 1).append("/").append(loader.activeStateId == 7?15:7).toString().getBytes();
         topLabel.setResource(GameLogic.candidates[GameLogic.questionIndex]);
         GameView.addStar(topLabel);
         TextLabel bottomLabel;
         (bottomLabel = labelAt(idx, 1)).font = 4;
         bottomLabel.setResource(GameLogic.candidates[GameLogic.questionIndex] + 1 + GameLogic.answerIndex * 2);
         GameView.addStar(bottomLabel);
         KeyRegistry.removeListener(bottomLabel, (byte)12);
         KeyRegistry.removeListener(bottomLabel, (byte)13);
         GameView.addStar(findSprite(idx, 262173));
         GameView.inputBlocked = false;
         removeSlot(5);
      }

      // Frame 6 swaps the two labels and starts type 5, at answerIndex on screen 7 and at frame 4
      // elsewhere.
      if(newFrame == 6) {
         setPaused(indexOf(4), true);
         TextLabel bottomLabel;
         (bottomLabel = labelAt(idx, 1)).font = 4;
         TextLabel.pendingSearch = "%/%".getBytes();
         TextLabel.pendingReplace = (new StringBuffer()).append(GameLogic.questionIndex + 1).append("/").append(loader.activeStateId == 7?15:7).toString().getBytes();
         bottomLabel.setResource(GameLogic.candidates[GameLogic.questionIndex]);
         GameView.addStar(bottomLabel);
         KeyRegistry.removeListener(bottomLabel, (byte)12);
         KeyRegistry.removeListener(bottomLabel, (byte)13);
         TextLabel topLabel;
         (topLabel = labelAt(idx, 0)).font = 1;
         topLabel.setResource(GameLogic.candidates[GameLogic.questionIndex] + 1 + GameLogic.answerIndex * 2);
         GameView.addStar(topLabel);
         GameView.addStar(findSprite(idx, 196637));
         GameView.addStar(findSprite(idx, 196633));
         startAnimation((byte)5, loader.activeStateId == 7?GameLogic.answerIndex:4);
      }

      // Example: frame 7 gives (7 - 6) % 2 = 1 and font 4, frame 8 gives 0 and font 1, so the
      // answer alternates fonts.
      if(newFrame > 6) {
         TextLabel blinkLabel;
         (blinkLabel = labelAt(idx, 0)).setResource(GameLogic.candidates[GameLogic.questionIndex] + 1 + GameLogic.answerIndex * 2);
         blinkLabel.font = (newFrame - 6) % 2 == 0?(byte)1:(byte)4;
      }

      if(newFrame == frameCounts[idx] - 1) {
         // Screen 17 shows a result text. Example: with candidates entry 450, answerCount 3 and
         // answerIndex 1, (450 - 436) / 7 = 2, so the text is 2 * 3 + 1 + 786 = 793.
         if(loader.activeStateId == 17) {
            TextLabel labelFourMsg;
            (labelFourMsg = labelAt(idx, 1)).font = 4;
            TextLabel.pendingSearch = "%/%".getBytes();
            TextLabel.pendingReplace = (new StringBuffer()).append(GameLogic.questionIndex + 1).append("/").append(loader.activeStateId == 7?15:7).toString().getBytes();
            labelFourMsg.setResource(GameLogic.candidates[GameLogic.questionIndex]);
            KeyRegistry.removeListener(labelFourMsg, (byte)12);
            KeyRegistry.removeListener(labelFourMsg, (byte)13);
            removeSlot(5);
            setPaused(indexOf(4), true);
            int resultText = (GameLogic.candidates[GameLogic.questionIndex] - 436) / (2 * GameLogic.answerCount + 1) * GameLogic.answerCount + GameLogic.answerIndex + 786;
            TextLabel resultLabel;
            GameView.addStar(resultLabel = labelAt(idx, 0));
            resultLabel.setResource(resultText);
            resultLabel.font = 1;
            GameLogic.lastMove = (byte)GameLogic.answerIndex;
            GameLogic.answerIndex = 0;
            if(!GameConfig.resumed) {
               EventScheduler.resume(EventScheduler.start(500, 43, false));
            }

            GameView.addStar(findSprite(idx, 196633));
            TextLabel panelLabel = (TextLabel)GameView.getSpriteAt(4, 0);
            ((GameSprite)GameView.getSpriteAt(4, 1)).setActive(panelLabel.overflowing);
         }

         // Screen 7 moves to the next question; after the last, the points choose the closing
         // text: below 11 gives 435, below 21 gives 434, otherwise 433, so 15 gives 434. Otherwise
         // setFrameFor(4, 5) rebuilds type 4 at frame 5 to show the next question.
         if(loader.activeStateId == 7) {
            findSprite(idx, 196633).setActive(labelAt(idx, 0).overflowing);
            GameLogic.answerIndex = 0;
            ++GameLogic.questionIndex;
            if(GameLogic.questionIndex == GameLogic.questionCount) {
               int target;
               if(GameLogic.answerPoints < 11) {
                  target = 435;
               } else if(GameLogic.answerPoints < 21) {
                  target = 434;
               } else {
                  target = 433;
               }

               // The return skips setFrameFor once the transition starts.
               loader.startTransition(target, -1, (short)-1, 33, (short)6, (short)31);
               return;
            }

            setFrameFor(4, 5);
         }
      }

   }

   /**
    * End action of type 6: marks key 59 down in KeyRegistry.
    */
   private static void sendKey() {
      KeyRegistry.setKeyDown(59);
   }

   /**
    * Type 5 pauses on every frame it is rebuilt at, so it moves only when a frame is set for it or
    * it is unpaused.
    */
   private static void activate(int idx) {
      setPaused(idx, true);
   }

   /**
    * Intro text for type 7, laid out in blocks of seven frames starting at 0, 7, 14, 21 and 28.
    */
   private static void handlePhaseIntro(int idx, int newFrame) {
      switch(newFrame) {
      case 0:
      case 7:
      case 14:
      case 21:
      case 28:
         // Example: forward from 0, frame 1 turns the item backwards, the next step returns to 0,
         // which turns it forward and counts a loop; after 3 loops, 4 in phase 0, it pauses on
         // frame 0 and event 59 is scheduled after 4000.
         if(!isForward(idx)) {
            setReverse(idx, false);
            if(++GameConfig.introLoops >= 3 + (GameConfig.phase == 0?1:0)) {
               setPaused(idx, true);
               EventScheduler.resume(EventScheduler.start(4000, 59, false));
            }
         }
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 10:
      case 11:
      case 12:
      case 13:
      case 17:
      case 18:
      case 19:
      case 20:
      case 24:
      case 25:
      case 26:
      case 27:
      case 31:
      case 32:
      case 33:
      case 34:
      default:
         // Frames 3 to 6 of each block, and any frame not listed, remove the type 8 item.
         removeSlot(8);
         break;
      case 1:
      case 8:
      case 15:
      case 22:
      case 29:
         setReverse(idx, true);
         break;
      // These frames pause and, below, start type 8; hideItem, type 8's end action, unpauses type
      // 7 again.
      case 2:
      case 9:
      case 16:
      case 23:
         setPaused(idx, true);
      }

      // Text resources 16 to 20 follow the blocks: frames 0 to 3 give 16, 7 to 10 give 17, and so
      // on; frames not listed keep the text already shown.
      switch(newFrame) {
      case 0:
      case 1:
      case 2:
      case 3:
         labelAt(idx, 0).setResource(16);
         break;
      case 7:
      case 8:
      case 9:
      case 10:
         labelAt(idx, 0).setResource(17);
         break;
      case 14:
      case 15:
      case 16:
      case 17:
         labelAt(idx, 0).setResource(18);
         break;
      case 21:
      case 22:
      case 23:
      case 24:
         labelAt(idx, 0).setResource(19);
         break;
      case 28:
      case 29:
         labelAt(idx, 0).setResource(20);
      }

      // Type 8 starts after the label is set, because its rebuild refills the stacks that
      // labelAt reads.
      if(newFrame == 2 || newFrame == 9 || newFrame == 16 || newFrame == 23) {
         startAnimation((byte)8);
      }

   }

   /**
    * End action of type 8: unpauses the type 7 item; when none runs, setPaused ignores indexOf's
    * -10.
    */
   private static void hideItem() {
      setPaused(indexOf(7), false);
   }

   /**
    * Type 9: on screens 10 and 21 hides the marker-39 sprite and, on the last frame, puts
    * BitBuffer.instance in place of the marker-43 sprite, set up per screen.
    */
   private static void placeModel(int idx, int newFrame) {
      Sprite closedSprite;
      if((loader.activeStateId == 10 || loader.activeStateId == 21) && (closedSprite = findSprite(idx, 39)) != null) {
         closedSprite.setActive(false);
      }

      Sprite target;
      if(newFrame == frameCounts[idx] - 1 && (target = findSprite(idx, 43)) != null) {
         // Editing is switched off before the sequence, slots and key pair are chosen.
         BitBuffer.instance.setEditing(false);
         if(loader.activeStateId == 10) {
            BitBuffer.instance.setSequence(KeyTables.characterSequence);
            BitBuffer.instance.loadSlots(KeyTables.characterSequence);
            BitBuffer.instance.bindKeys((byte)66, (byte)68);
            // Coming back to the character view puts the cursor on the last element of the
            // sequence and clears the flag so this happens once.
            if(GameConfig.characterViewBack) {
               BitBuffer.instance.cursor = BitBuffer.instance.sequence.length - 1;
               GameConfig.characterViewBack = false;
               BitBuffer.instance.updateHint();
            }
         } else if(loader.activeStateId == 21) {
            BitBuffer.instance.setSequence(KeyTables.wardrobeSequence);
            BitBuffer.instance.loadSlots(KeyTables.characterSequence);
            BitBuffer.instance.bindKeys((byte)66, (byte)68);
         }

         // Each screen pair picks a one-element sequence and moves the type 19 item to its own
         // frame.
         switch(loader.activeStateId) {
         case 39:
         case 43:
            BitBuffer.instance.setSequence(new byte[]{3});
            BitBuffer.instance.loadSlots(KeyTables.modelOrder);
            BitBuffer.instance.bindKeys((byte)13, (byte)12);
            setFrameFor(19, 8);
            break;
         case 40:
         case 44:
            BitBuffer.instance.setSequence(new byte[]{4});
            BitBuffer.instance.loadSlots(KeyTables.modelOrder);
            BitBuffer.instance.bindKeys((byte)13, (byte)12);
            setFrameFor(19, 2);
            break;
         case 41:
         case 45:
            BitBuffer.instance.setSequence(new byte[]{6});
            BitBuffer.instance.loadSlots(KeyTables.modelOrder);
            BitBuffer.instance.bindKeys((byte)13, (byte)12);
            setFrameFor(19, 6);
            break;
         case 42:
         case 46:
            BitBuffer.instance.setSequence(new byte[]{5});
            BitBuffer.instance.loadSlots(KeyTables.modelOrder);
            BitBuffer.instance.bindKeys((byte)13, (byte)12);
            setFrameFor(19, 4);
         }

         // The rules are applied before the buffer takes the target's top-left corner and its
         // place in the layer.
         BitBuffer.instance.applyRules();
         BitBuffer.instance.moveTo(target.bounds.left, target.bounds.top);
         GameView.replaceSprite(target, BitBuffer.instance, true);
      }

   }

   private static void sendKeyAlt() {
      KeyRegistry.setKeyDown(59);
   }

   /**
    * Type 18: sets bar 0's first color and pauses.
    */
   private static void clearHighlight(int idx) {
      barAt(idx, 0).color1 = 16777215;
      setPaused(idx, true);
   }

   /**
    * Type 19 pauses on every frame; on frames 3, 5, 7 and 9 depth-3 sprites 3 and 4 show which way
    * BitBuffer.instance.reversing is set.
    */
   private static void handleMode(int idx, int newFrame) {
      setPaused(idx, true);
      if(newFrame == 9 || newFrame == 3 || newFrame == 5 || newFrame == 7) {
         spriteAt(idx, 4).setActive(BitBuffer.instance.reversing);
         spriteAt(idx, 3).setActive(!BitBuffer.instance.reversing);
      }

   }

   /**
    * Type 20: when BitBuffer.instance exists and the marker-79 sprite is found, turns on editing,
    * starts type 27 on screens 11, 13 and 22 with their sequence and order tables, sets items 2 to
    * 6 again and puts the buffer in the marker's place.
    */
   private static void handleConfirm(int idx) {
      Sprite target = findSprite(idx, 79);
      if(BitBuffer.instance != null && target != null) {
         BitBuffer.instance.setEditing(true);
         BitBuffer.instance.bindKeys((byte)13, (byte)12);
         if(loader.activeStateId == 11) {
            startAnimation((byte)27);
            BitBuffer.instance.setSequence(KeyTables.confirmSequence);
            BitBuffer.instance.loadSlots(KeyTables.confirmOrder);
         } else if(loader.activeStateId == 13 || loader.activeStateId == 22) {
            startAnimation((byte)27);
            if(GameConfig.detailView) {
               BitBuffer.instance.setSequence(KeyTables.detailSequence);
            } else {
               BitBuffer.instance.setSequence(KeyTables.summarySequence);
            }

            BitBuffer.instance.loadSlots(KeyTables.outfitOrder);
         }

         // Each item 2 to 6 is set again from its own type.
         for(int i = 2; i < 7; ++i) {
            BitBuffer.instance.setItem(i, BitBuffer.instance.getType(i));
         }

         BitBuffer.instance.moveTo(target.bounds.left, target.bounds.top);
         GameView.replaceSprite(target, BitBuffer.instance, true);
      }

   }

   /**
    * Type 27 pauses on every frame it is rebuilt at.
    */
   private static void deactivate(int idx) {
      setPaused(idx, true);
   }

   /**
    * Undoes the setup of placeModel and handleConfirm: stops editing, reloads the model order,
    * applies the rules, drops the sequence and key bindings and puts the buffer where the
    * marker-43 sprite was.
    */
   private static void closeBox(int idx) {
      Sprite target;
      if((target = findSprite(idx, 43)) != null && BitBuffer.instance != null) {
         BitBuffer.instance.setEditing(false);
         BitBuffer.instance.moveTo(target.bounds.left, target.bounds.top);
         BitBuffer.instance.loadSlots(KeyTables.modelOrder);
         BitBuffer.instance.applyRules();
         BitBuffer.instance.setSequence(null);
         BitBuffer.instance.unbindKeys();
         GameView.replaceSprite(target, BitBuffer.instance, true);
      }

   }

   /**
    * Types 29 to 32 close the box on their last frame; finishD also sets bar 0's color on every
    * frame.
    */
   private static void finishA(int idx, int newFrame) {
      if(newFrame == frameCounts[idx] - 1) {
         closeBox(idx);
      }

   }

   private static void finishB(int idx, int newFrame) {
      if(newFrame == frameCounts[idx] - 1) {
         closeBox(idx);
      }

   }

   private static void finishC(int idx, int newFrame) {
      if(newFrame == frameCounts[idx] - 1) {
         closeBox(idx);
      }

   }

   private static void finishD(int idx, int newFrame) {
      barAt(idx, 0).color1 = 10682368;
      if(newFrame == frameCounts[idx] - 1) {
         closeBox(idx);
      }

   }

   /**
    * Type 33 shares the dialog panel of type 2.
    */
   private static void handleProgress(int idx, int newFrame) {
      updateProgress(idx, newFrame);
   }

   /**
    * Type 34 pauses and fills one label per row of layoutData group 3 with column 0, so the layer
    * needs at least that many depth-5 sprites.
    */
   private static void fillInfo(int idx) {
      setPaused(idx, true);

      for(int i = 0; i < ResourceTable.layoutData[3].length; ++i) {
         labelAt(idx, i).setResource(ResourceTable.layoutData[3][i][0]);
         GameView.addStar(labelAt(idx, i));
      }

      labelAt(idx, 0).font = 6;
   }

   /**
    * Type 35 shows GameLogic.partA and partB as decimal text on labels 0 and 1; types 36 to 38
    * repeat this on each frame.
    */
   private static void fillStats(int idx) {
      labelAt(idx, 0).setText((new StringBuffer()).append("").append(GameLogic.partA).toString().getBytes());
      labelAt(idx, 1).setText((new StringBuffer()).append("").append(GameLogic.partB).toString().getBytes());
   }

   private static void refreshStats(int idx, int newFrame) {
      fillStats(idx);
   }

   private static void refreshStatsColor(int idx, int newFrame) {
      barAt(idx, 0).color1 = 10682368;
      fillStats(idx);
   }

   private static void refreshStatsOnly(int idx, int newFrame) {
      fillStats(idx);
   }

   /**
    * Type 39 score panel: five labels lose key listeners 12 and 13 and take font 4, the labels
    * show score, rank text and money, and bar 1's top is raised to show the total.
    */
   private static void buildHud(int idx) {
      for(int i = 0; i < 5; ++i) {
         TextLabel label;
         KeyRegistry.removeListener(label = labelAt(idx, i), (byte)12);
         KeyRegistry.removeListener(label, (byte)13);
         label.font = 4;
      }

      labelAt(idx, 0).setResource(28);
      TextLabel scoreLabel;
      GameView.addStar(scoreLabel = labelAt(idx, 1));
      scoreLabel.setText((new StringBuffer()).append("").append(GameLogic.score).toString().getBytes());
      // Rank texts start at resource 123, offset by GameLogic.rankScore().
      labelAt(idx, 2).setResource(123 + GameLogic.rankScore());
      labelAt(idx, 3).setResource(27);
      TextLabel bonusLabel;
      GameView.addStar(bonusLabel = labelAt(idx, 4));
      bonusLabel.setText((new StringBuffer()).append("").append(GameLogic.money).toString().getBytes());
      barAt(idx, 0).color1 = 16777215;
      GradientBar scoreBar = barAt(idx, 1);
      scoreBar.color1 = 16711680;
      scoreBar.requestRepaint(Sprite.ON_TOP);
      // On screen 19 the phase mark is added to the score until the tally is done.
      int total = loader.activeStateId == 19?(GameLogic.score + (!GameConfig.tallyDone?GameLogic.marks[GameConfig.phase - 1]:0)):GameLogic.score;
      // bar height grows in proportion to the total
      int stepMax = total == 0?0:(scoreBar.bounds.bottom - scoreBar.bounds.top) * 1000 / (113000 / total);
      // Example: a bar 50 high with total 56 gives 113000 / 56 = 2017 and 50 * 1000 / 2017 = 24,
      // so the top sits 24 above the bottom; a total of 113 fills all 50.
      scoreBar.bounds.top = scoreBar.bounds.bottom - stepMax;
      scoreBar.requestRepaint(Sprite.ON_TOP);
   }

   /**
    * Type 40 tally: on screen 19 stars the six dots of the current phase. Then, for each phase so
    * far, it finds the highest entry of Tables.levelSteps the mark reaches, scanning from the
    * last: reaching the last step gives 6 dots, only the one before it 5, and so on.
    */
   private static void layoutSlots(int idx) {
      int dotCursor;
      if(loader.activeStateId == 19) {
         GameConfig.tallyTarget = 0;

         for(dotCursor = 0; dotCursor < 6; ++dotCursor) {
            GameView.addStar(spriteAt(idx, (GameConfig.phase - 1) * 6 + dotCursor));
         }
      }

      for(dotCursor = 0; dotCursor <= GameConfig.phase - 1; ++dotCursor) {
         for(int scale = 0; scale < Tables.levelSteps.length; ++scale) {
            if(GameLogic.marks[dotCursor] >= Tables.levelSteps[Tables.levelSteps.length - 1 - scale]) {
               // Tallied phases get their dots drawn with two alternating codes; the phase still
               // being tallied only stores its dot count in tallyTarget.
               int starCount = GameConfig.tallyDone?GameConfig.phase:GameConfig.phase - 1;
               if(dotCursor < starCount) {
                  for(int il = 0; il < 6 - scale; ++il) {
                     if(il % 2 == 0) {
                        spriteAt(idx, il + dotCursor * 6).setFromCode(196622);
                     } else {
                        spriteAt(idx, il + dotCursor * 6).setFromCode(393230);
                     }
                  }
               } else {
                  GameConfig.tallyTarget = 6 - scale;
               }
               // The break keeps the first, highest, step reached; a mark below every step draws
               // nothing.
               break;
            }
         }
      }

   }

   /**
    * Type 41 hides depth-3 sprites from 4 down to the rank. Example: rank 2 hides 4, 3 and 2 and
    * leaves 0 and 1.
    */
   private static void hideExtra(int idx) {
      int rank = GameLogic.rankScore();

      for(int i = 4; i >= rank; --i) {
         spriteAt(idx, i).setActive(false);
      }

   }

   private static void handleEndA(int idx, int newFrame) {
      if(newFrame == frameCounts[idx] - 1) {
         // Type 42 closing text on the last frame: flagged gives 91 or 92, a total of 14 or more
         // 93 to 97, 7 or more 98 to 102 or 98 to 103 in phase 4, below 7 104 to 110. '%' becomes
         // the text for BitBuffer item 0's key code and '#' the phase text 111 + phase - 1.
         TextLabel commentLabel;
         (commentLabel = labelAt(idx, 0)).setText(TextLabel.replaceBytes(TextLabel.replaceBytes(GameLogic.flagged?(LcgRandom.next() % 2 == 0?GameData.getBytes(91):GameData.getBytes(92)):(GameLogic.total >= 14?GameData.getBytes(93 + (LcgRandom.next() & 255) % 5):(GameLogic.total >= 7?GameData.getBytes(98 + (LcgRandom.next() & 255) % ((GameConfig.phase == 4?103:102) - 98 + 1)):GameData.getBytes(104 + (LcgRandom.next() & 255) % 7))), "%".getBytes(), GameData.getBytes(ResourceTable.keyCodes[BitBuffer.instance.getType(0)])), "#".getBytes(), GameData.getBytes(111 + GameConfig.phase - 1)));
         commentLabel.centerScroll();
         GameView.addStar(commentLabel);

         for(int i = 0; i < GameView.layerCounts[idx]; ++i) {
            if(GameView.layers[idx][i].depth == 3 && ((GameSprite)GameView.layers[idx][i]).imageIndex == 23) {
               GameView.addStar(GameView.layers[idx][i]);
            }
         }

         byte type;
         GameView.getSpriteAt(type = types[idx], 1).setActive(((TextLabel)GameView.getSpriteAt(type, 0)).scrolling);
         GameView.getSpriteAt(type, 2).setActive(((TextLabel)GameView.getSpriteAt(type, 0)).overflowing);
         setPaused(idx, true);
         // Turning backwards after pausing means that, once unpaused, the panel plays back toward
         // frame 0.
         setReverse(idx, true);
      }

   }

   /**
    * Type 43 works like type 42 with texts chosen by matchKind.
    */
   private static void handleEndB(int idx, int newFrame) {
      if(newFrame == frameCounts[idx] - 1) {
         // matchKind 0 gives 121, 1 gives one of 115 to 119, anything else gives 120 in phase 4
         // and 122 otherwise.
         TextLabel commentLabel;
         (commentLabel = labelAt(idx, 0)).setText(TextLabel.replaceBytes(TextLabel.replaceBytes(GameLogic.matchKind == 0?GameData.getBytes(121):(GameLogic.matchKind == 1?GameData.getBytes(115 + (LcgRandom.next() & 255) % 5):(GameConfig.phase == 4?GameData.getBytes(120):GameData.getBytes(122))), "%".getBytes(), GameData.getBytes(ResourceTable.keyCodes[BitBuffer.instance.getType(0)])), "#".getBytes(), GameData.getBytes(111 + GameConfig.phase - 1)));
         commentLabel.centerScroll();
         GameView.addStar(commentLabel);

         for(int i = 0; i < GameView.layerCounts[idx]; ++i) {
            if(GameView.layers[idx][i].depth == 3 && ((GameSprite)GameView.layers[idx][i]).imageIndex == 23) {
               GameView.addStar(GameView.layers[idx][i]);
            }
         }

         byte type;
         GameView.getSpriteAt(type = types[idx], 1).setActive(((TextLabel)GameView.getSpriteAt(type, 0)).scrolling);
         GameView.getSpriteAt(type, 2).setActive(((TextLabel)GameView.getSpriteAt(type, 0)).overflowing);
         setPaused(idx, true);
         setReverse(idx, true);
      }

   }

   /**
    * Type 44 price display: from frame 8 on, the marker-65588 sprite is replaced by
    * GameLogic.advance(true) after its index is set to -1, and label 0 shows the current price;
    * frame 9 pauses and shows the money.
    */
   private static void handleScore(int idx, int newFrame) {
      GameSprite scoreSprite = null;
      if(newFrame >= 8) {
         TextLabel valueLabel = labelAt(idx, 0);
         scoreSprite = findSprite(idx, 65588);
         GameLogic.index = -1;
         GameView.replaceSprite(scoreSprite, GameLogic.advance(true), true);
         valueLabel.setText((new StringBuffer()).append("").append(GameLogic.currentPrice()).toString().getBytes());
      }

      if(newFrame == 9) {
         setPaused(idx, true);
         labelAt(idx, 1).setText((new StringBuffer()).append("Points: ").append(GameLogic.money).toString().getBytes());
         // scoreSprite is set only from frame 8 on, which frame 9 always is.
         GameView.addStar(scoreSprite);
         GameView.addStar(labelAt(idx, 0));
         GameView.addStar(labelAt(idx, 1));
      }

   }

   /**
    * End action of type 45: removes the top slot, charges the current price, marks it used,
    * replaces type 44's sprite 0 with GameLogic.advance(true), refreshes its price and points
    * labels and gives input back.
    */
   private static void applyScore() {
      removeLast(1);
      GameSprite scoreSprite = (GameSprite)GameView.getSpriteAt(44, 0);
      TextLabel scoreLabel = (TextLabel)GameView.getSpriteAt(44, 1);
      TextLabel bonusLabel = (TextLabel)GameView.getSpriteAt(44, 2);
      GameLogic.money -= GameLogic.currentPrice();
      GameLogic.markUsed();
      GameView.replaceSprite(scoreSprite, GameLogic.advance(true), true);
      scoreLabel.setText((new StringBuffer()).append("").append(GameLogic.currentPrice()).toString().getBytes());
      bonusLabel.setText((new StringBuffer()).append("Points: ").append(GameLogic.money).toString().getBytes());
      GameView.setInputBlocked(false);
   }

   /**
    * Type 46 pauses on frames 2, 4 and 7 and unpauses on 1, 3 and 5; frame 7 also starts type 45,
    * whose end action is applyScore.
    */
   private static void handleTrigger(int idx, int newFrame) {
      if(newFrame == 2 || newFrame == 4 || newFrame == 7) {
         setPaused(idx, true);
      }

      if(newFrame == 1 || newFrame == 3 || newFrame == 5) {
         setPaused(idx, false);
      }

      if(newFrame == 7) {
         startAnimation((byte)45);
      }

   }

   /**
    * Type 47 sizes label 0 to text 55 in its font, centers it and makes bar 0 cover the label with
    * 5 more on each side.
    */
   private static void buildCursor(int idx) {
      TextLabel label;
      (label = labelAt(idx, 0)).bounds = new Rect(0, 0, BitmapFont.textWidth(GameData.getBytes(55), label.font), BitmapFont.fontHeight(label.font));
      label.setResource(55);
      label.center();
      GradientBar bar = barAt(idx, 0);
      bar.color1 = -2130736965;
      bar.bounds.setFrom(label.bounds);
      bar.bounds.inflate(5, 5);
   }

   /**
    * Type 49 pauses at frame 0; label 0 shows resource 16 plus the outfit category, and the
    * marker-65571 sprite takes one of two codes per category, the first on frame 0 and the second
    * on later frames.
    */
   private static void handleCategory(int idx, int newFrame) {
      if(newFrame == 0) {
         setPaused(idx, true);
      }

      barAt(idx, 0).color1 = 0;
      labelAt(idx, 0).setResource(16 + GameConfig.outfitCategory);
      GameSprite marker = findSprite(idx, 65571);
      switch(GameConfig.outfitCategory) {
      case 1:
         marker.setFromCode(newFrame == 0?65571:131107);
         break;
      case 2:
         marker.setFromCode(newFrame == 0?327715:393251);
         break;
      case 3:
         marker.setFromCode(newFrame == 0?196643:262179);
         break;
      case 4:
         marker.setFromCode(newFrame == 0?589859:655395);
      }

   }

   /**
    * Type 50 stars every depth-5 sprite and removes its listeners; with 10 or more of them both
    * arrow sprites are hidden.
    */
   private static void listSlots(int idx) {
      barAt(idx, 0).color1 = 0;
      int rowCount = 0;

      for(int i = 0; i < GameView.layerCounts[idx]; ++i) {
         if(GameView.layers[idx][i].depth == 5) {
            GameView.addStar(GameView.layers[idx][i]);
            KeyRegistry.removeListener(GameView.layers[idx][i], (byte)12);
            KeyRegistry.removeListener(GameView.layers[idx][i], (byte)13);
            ++rowCount;
         }
      }

      if(rowCount >= 10) {
         findSprite(idx, 131097).setActive(false);
         findSprite(idx, 196633).setActive(false);
      }

   }

   /**
    * Type 51 copies the bounds of the marker-13 sprite in the type 34 item into the region
    * settings of this slot's first depth-3 sprite.
    */
   private static void refreshPair(int idx) {
      Sprite src = findSprite(indexOf(34), 13);
      spriteAt(idx, 0).setRegion(src.bounds, false);
      spriteAt(idx, 0).setRegionAligned(src.bounds, false);
   }

   /**
    * Type 53: label 0 shows resource 21 plus the phase.
    */
   private static void setLevelIcon(int idx) {
      TextLabel label;
      (label = labelAt(idx, 0)).setResource(21 + GameConfig.phase);
      KeyRegistry.removeListener(label, (byte)12);
      KeyRegistry.removeListener(label, (byte)13);
   }

   /**
    * Type 54 table: labels 0 to 4 hold names, 5 to 9 scores and 10 to 14 rank numbers. In story
    * mode the score is offered to the table, and the returned row, or -1, chooses where a name is
    * entered.
    */
   private static void buildHighScores(int idx) {
      barAt(idx, 0).color1 = 0;
      if(GameConfig.inStory) {
         GameConfig.highScoreRow = GameLogic.addHighScore(GameLogic.score);
      } else {
         GameConfig.highScoreRow = -1;
      }

      int filled;
      // Empty loop body: counts filled rows, stopping at the first whose field 0 is -1 or at 5.
      for(filled = 0; filled < 5 && RecordStoreManager.highScores[filled][0] != -1; ++filled) {
         ;
      }

      for(int slotIdx = 0; slotIdx < 5; ++slotIdx) {
         TextLabel slotLbl;
         KeyRegistry.removeListener(slotLbl = labelAt(idx, slotIdx), (byte)12);
         KeyRegistry.removeListener(slotLbl, (byte)13);
         // Filled rows show the stored name and empty ones text 48, padded with '.' to the label's
         // width in its font.
         slotLbl.setText(GameLogic.padBytes(slotIdx < filled?RecordStoreManager.getHighScoreName(slotIdx):GameData.getBytes(48), slotLbl.font, slotLbl.bounds.getWidth(), '.'));
         TextLabel scoreLbl;
         KeyRegistry.removeListener(scoreLbl = labelAt(idx, slotIdx + 5), (byte)12);
         KeyRegistry.removeListener(scoreLbl, (byte)13);
         scoreLbl.setText((new StringBuffer()).append(RecordStoreManager.getHighScoreValue(slotIdx)).append("").toString().getBytes());
         TextLabel numLbl;
         KeyRegistry.removeListener(numLbl = labelAt(idx, slotIdx + 10), (byte)12);
         KeyRegistry.removeListener(numLbl, (byte)13);
         numLbl.setText((new StringBuffer()).append(slotIdx + 1).append(".").toString().getBytes());
      }

      // For a new entry the row's name label is hidden and a TextField is overlaid on its bounds
      // for name entry.
      if(GameConfig.highScoreRow != -1) {
         Sprite entrySprite;
         GameView.addStar(entrySprite = labelAt(idx, GameConfig.highScoreRow));
         entrySprite.setActive(false);
         TextField inputField;
         KeyRegistry.removeListener(inputField = new TextField(entrySprite.bounds, (byte)4, 8, 5, true, (byte)0), (byte)12);
         KeyRegistry.removeListener(inputField, (byte)13);
         inputField.setInputActive(true);
         GameView.addOverlay(inputField);
         GameConfig.nameEntryOpen = true;
         GameView.useAltKeys = false;
         labelAt(idx, GameConfig.highScoreRow + 5).setText((new StringBuffer()).append(RecordStoreManager.getHighScoreValue(GameConfig.highScoreRow)).append("").toString().getBytes());
      }

   }

   /**
    * Type 58: label 0 shows roundScore in a timed round and the penalty count otherwise, label 1
    * the clock; tryPlace later rewrites label 0.
    */
   private static void buildHeader(int idx) {
      GameView.addStar(labelAt(idx, 0));
      if(GameConfig.timedRound) {
         labelAt(idx, 0).setText((new StringBuffer()).append(GameLogic.roundScore).append("").toString().getBytes());
      } else {
         labelAt(idx, 0).setText((new StringBuffer()).append(GameLogic.penalty).append("").toString().getBytes());
      }

      GameView.addStar(labelAt(idx, 1));
      labelAt(idx, 1).setText((new StringBuffer()).append(GameLogic.clock).append("").toString().getBytes());
   }

   /**
    * Type 59 tile rows: on frame 0 the rows step once, then every frame redraws them through
    * fillRow. Free play copies and rotates for the first 7 steps, counting them in rowFill; at 7
    * the free rows become the left and right rows themselves, which are rotated in place from then
    * on.
    */
   private static void handleTileRows(int idx, int newFrame) {
      if(newFrame == 0) {
         if(GameConfig.timedRound) {
            GameLogic.shiftRow(GameLogic.rowFront, false);
            GameLogic.shiftRow(GameLogic.rowBack, true);
            GameLogic.tickTimers();
         } else if(GameConfig.rowFill < 7) {
            GameLogic.copyRow(GameLogic.freeRowFront, false);
            GameLogic.copyRow(GameLogic.freeRowBack, true);
            GameLogic.rotateRow(GameLogic.leftRow, false);
            GameLogic.rotateRow(GameLogic.rightRow, true);
            ++GameConfig.rowFill;
         } else {
            if(GameConfig.rowFill == 7) {
               GameLogic.freeRowFront = GameLogic.leftRow;
               GameLogic.freeRowBack = GameLogic.rightRow;
            }

            GameLogic.rotateRow(GameLogic.freeRowFront, false);
            GameLogic.rotateRow(GameLogic.freeRowBack, true);
         }
      }

      fillRow(idx, GameConfig.timedRound?GameLogic.rowFront:GameLogic.freeRowFront, GameConfig.timedRound?GameLogic.rowBack:GameLogic.freeRowBack);
   }

   /**
    * Type 60 marker: frame 0 picks the warning code for this pass, frame 1 ends a round, frames 3
    * and 4 test the back and front rows for a hit.
    */
   private static void handleMarker(int idx, int newFrame) {
      switch(newFrame) {
      case 0:
         // The choice follows the parity of LcgRandom.next().
         GameLogic.warnTile = LcgRandom.next() % 2 == 0?196715:131179;
         break;
      case 1:
         // End of a free round with no penalty left: a clock above a nonzero best shows dialog 34;
         // otherwise the clock is stored as the best for freeLevel and saved, with dialog 28 on
         // level 2 and 27 on others.
         if(!GameConfig.timedRound && GameLogic.penalty == 0 && GameConfig.rowFill != 0) {
            int best = GameLogic.readPair(GameLogic.freeLevel, false);
            if(GameLogic.clock > best && best != 0) {
               loader.showDialog((byte)34);
            } else {
               if(GameLogic.freeLevel == 2) {
                  loader.showDialog((byte)28);
               } else {
                  loader.showDialog((byte)27);
               }

               GameLogic.writePair(GameLogic.freeLevel, false, GameLogic.clock);
               RecordStoreManager.saveRecords();
            }
         }

         setPaused(idx, true);
         GameLogic.convertTiles(GameConfig.timedRound?GameLogic.rowBack:GameLogic.freeRowBack);
         GameLogic.convertTiles(GameConfig.timedRound?GameLogic.rowFront:GameLogic.freeRowFront);
         break;
      case 3:
         tryPlace(GameConfig.timedRound?GameLogic.rowBack:GameLogic.freeRowBack, idx, true);
         break;
      case 4:
         boolean missed;
         // A miss on the front row jumps to frame 5; a hit has already restarted this item at
         // frame 0 inside tryPlace.
         if(missed = GameConfig.timedRound?tryPlace(GameLogic.rowFront, idx, false):tryPlace(GameLogic.freeRowFront, idx, false)) {
            setFrameFor(60, 5);
         }
         break;
      default:
      }

      if(GameLogic.warnTile == 131179) {
         spriteAt(idx, 1).setFromCode(262251);
      }

   }

   /**
    * End action of type 55: starts type 56.
    */
   private static void startOpening() {
      startAnimation((byte)56);
   }

   // returns false when a tile in the row was hit
   private static boolean tryPlace(int[] targetRow, int idx, boolean isEnemy) {
      // Tiles are read from the type 59 item through tileAt; cell i maps to tile i + 2 on the
      // front row and 15 - i on the back row, as fillRow lays them out.
      int sortIdx = indexOf(59);

      for(int i = 0; i < 7; ++i) {
         // Empty cells (-1) and the two converted codes are skipped. The two warning codes only
         // count when they equal the current GameLogic.warnTile.
         if(targetRow[i] != -1 && targetRow[i] != 65644 && targetRow[i] != 262251 && (targetRow[i] == GameLogic.warnTile || targetRow[i] != 196715 && targetRow[i] != 131179)) {
            int scrollIdx = isEnemy?15 - i:i + 2;
            // A hit needs the marker's left edge within 15 of the tile's left edge.
            if(LcgRandom.abs(spriteAt(idx, 1).bounds.left - tileAt(sortIdx, scrollIdx).bounds.left) <= 15L) {
               if(GameConfig.timedRound) {
                  // Timed rounds score 3 for a normal tile and 1 for a warning tile; free rounds
                  // count the penalty down.
                  int gain = targetRow[i] != 196715 && targetRow[i] != 131179?3:1;
                  GameLogic.roundScore += gain;
                  ((TextLabel)GameView.getSpriteAt(58, 0)).setText((new StringBuffer()).append(GameLogic.roundScore).append("").toString().getBytes());
               } else {
                  --GameLogic.penalty;
                  ((TextLabel)GameView.getSpriteAt(58, 0)).setText((new StringBuffer()).append(GameLogic.penalty).append("").toString().getBytes());
               }

               // While play continues the hit cell takes a hit code; when this hit ends play,
               // warning cells take the two converted codes that later scans skip, and normal
               // cells stay as they are.
               if(GameConfig.timedRound && GameLogic.clock != 0 || !GameConfig.timedRound && GameLogic.penalty != 0) {
                  if(targetRow[i] == 196715) {
                     targetRow[i] = 196714;
                  } else if(targetRow[i] == 131179) {
                     targetRow[i] = 65642;
                  } else {
                     targetRow[i] = 131178;
                  }
               } else if(targetRow[i] == 196715) {
                  targetRow[i] = 65644;
               } else if(targetRow[i] == 131179) {
                  targetRow[i] = 262251;
               }

               tileAt(sortIdx, scrollIdx).setFromCode(targetRow[i]);
               // Restarting the marker at frame 0 rebuilds type 60 from inside its own handler.
               setFrameFor(60, 0);
               return false;
            }
         }
      }

      return true;
   }

   /**
    * The sprite that spriteAt(itemIdx, index) gives while itemIdx's own frame is rebuilt: its
    * layer's depth-3 sprites in order, for a slot other than the one rebuilt last.
    */
   private static GameSprite tileAt(int itemIdx, int index) {
      for(int i = 0; i < GameView.layerCounts[itemIdx]; ++i) {
         if(GameView.layers[itemIdx][i].depth == 3 && index-- == 0) {
            return (GameSprite)GameView.layers[itemIdx][i];
         }
      }

      return null;
   }

   /**
    * Writes row A to depth-3 sprites 2 to 8 and row B, reversed, to 15 down to 9; -1 hides the
    * sprite. Example: cell 0 goes to sprites 2 and 15, cell 6 to 8 and 9.
    */
   private static void fillRow(int sortItemIdx, int[] rowA, int[] rowB) {
      for(int i = 0; i < 7; ++i) {
         if(rowA[i] == -1) {
            spriteAt(sortItemIdx, i + 2).setActive(false);
         } else {
            spriteAt(sortItemIdx, i + 2).setFromCode(rowA[i]);
         }

         if(rowB[i] == -1) {
            spriteAt(sortItemIdx, 15 - i).setActive(false);
         } else {
            spriteAt(sortItemIdx, 15 - i).setFromCode(rowB[i]);
         }
      }

   }

   private static void placeRivals(int idx) {
      // Type 55: loader.rivals needs at least as many entries as the layer has image-43
      // placeholders.
      barAt(idx, 0).color1 = 10682368;
      int rivalIdx = 0;

      // Each image-43 placeholder is replaced by the next rival in layer order, starting at
      // rival 0.
      for(int i = 0; i < GameView.layerCounts[idx]; ++i) {
         if(GameView.layers[idx][i].depth == 3 && ((GameSprite)GameView.layers[idx][i]).imageIndex == 43) {
            Sprite placeholder = GameView.layers[idx][i];
            // Each rival is moved to the placeholder's top-left before taking its place in the
            // layer.
            loader.rivals[rivalIdx].moveTo(placeholder.bounds.left, placeholder.bounds.top);
            GameView.replaceSprite(GameView.layers[idx][i], loader.rivals[rivalIdx++], true);
         }
      }

   }

   /**
    * Type 63: on the last frame stars label 0 with the formatted puzzle time; it pauses on frame 0
    * and on the last frame.
    */
   private static void handleCounter(int idx, int newFrame) {
      if(newFrame == frameCounts[idx] - 1) {
         GameView.addStar(labelAt(idx, 0));
         labelAt(idx, 0).setText(GameLogic.formatTime(GameLogic.puzzleTime));
         // A puzzleTime above 10 also schedules event 65 after 4000.
         if(GameLogic.puzzleTime > 10) {
            EventScheduler.resume(EventScheduler.start(4000, 65, false));
         }
      }

      if(newFrame == 0 || newFrame == frameCounts[idx] - 1) {
         setPaused(idx, true);
      }

   }

   /**
    * Sets the mode indicators of the type 65 item. Status 0 shows one of its first two sprites by
    * round kind. Status 1 or 2 takes the level of the active mode, puzzle first, then timed, then
    * free: level 0 gives both bars the first color, 1 switches bar 0 and 2 both, with text 50 plus
    * the level; other statuses and levels change nothing.
    */
   public static void updateColors(int status) {
      switch(status) {
      case 0:
         GameView.getSpriteAt(65, 0).setActive(GameConfig.timedRound);
         GameView.getSpriteAt(65, 1).setActive(!GameConfig.timedRound);
         return;
      case 1:
      case 2:
         byte level;
         if(GameConfig.puzzleMode) {
            level = GameLogic.puzzleLevel;
         } else if(GameConfig.timedRound) {
            level = GameLogic.timedLevel;
         } else {
            level = GameLogic.freeLevel;
         }

         switch(level) {
         case 0:
            ((GradientBar)GameView.getSpriteAt(65, 0)).setColor(13290186);
            ((GradientBar)GameView.getSpriteAt(65, 1)).setColor(13290186);
            ((TextLabel)GameView.getSpriteAt(65, 2)).setResource(50);
            return;
         case 1:
            ((GradientBar)GameView.getSpriteAt(65, 0)).setColor(16711680);
            ((GradientBar)GameView.getSpriteAt(65, 1)).setColor(13290186);
            ((TextLabel)GameView.getSpriteAt(65, 2)).setResource(51);
            return;
         case 2:
            ((GradientBar)GameView.getSpriteAt(65, 0)).setColor(16711680);
            ((GradientBar)GameView.getSpriteAt(65, 1)).setColor(16711680);
            ((TextLabel)GameView.getSpriteAt(65, 2)).setResource(52);
            return;
         default:
         }
      default:
      }
   }

   /**
    * Type 65 pauses on every frame; frames 0, 1 and 2 each set labels, bars and stars for one
    * layout of the mode screen and pass the frame number to updateColors as the status.
    */
   private static void handleModeSelect(int idx, int newFrame) {
      barAt(idx, 0).color1 = 0;
      setPaused(idx, true);
      if(newFrame == 0) {
         TextLabel scoreLabel;
         (scoreLabel = labelAt(idx, 0)).setResource(46);
         KeyRegistry.removeListener(scoreLabel, (byte)12);
         KeyRegistry.removeListener(scoreLabel, (byte)13);
         TextLabel metricLabel;
         (metricLabel = labelAt(idx, 1)).setResource(47);
         KeyRegistry.removeListener(metricLabel, (byte)12);
         KeyRegistry.removeListener(metricLabel, (byte)13);
         GameView.addStar(spriteAt(idx, 1));
         GameView.addStar(spriteAt(idx, 2));
         updateColors(newFrame);
      }

      // Frame 1 texts depend on puzzleMode: 15 and 80 in puzzle mode, 46 and 162 otherwise.
      if(newFrame == 1) {
         TextLabel scoreLabel;
         (scoreLabel = labelAt(idx, 0)).setResource(GameConfig.puzzleMode?15:46);
         KeyRegistry.removeListener(scoreLabel, (byte)12);
         KeyRegistry.removeListener(scoreLabel, (byte)13);
         TextLabel p2Label;
         (p2Label = labelAt(idx, 1)).setResource(GameConfig.puzzleMode?80:162);
         barAt(idx, 1).color1 = 16711680;
         barAt(idx, 2).color1 = 13290186;
         barAt(idx, 3).color1 = 13290186;
         GameView.addStar(barAt(idx, 2));
         GameView.addStar(barAt(idx, 3));
         TextLabel errLabel;
         GameView.addStar(errLabel = labelAt(idx, 2));
         KeyRegistry.removeListener(errLabel, (byte)12);
         KeyRegistry.removeListener(errLabel, (byte)13);
         updateColors(newFrame);
         GameView.addStar(labelAt(idx, 1));
         GameView.addStar(spriteAt(idx, 1));
         GameView.addStar(spriteAt(idx, 2));
         GameView.addStar(spriteAt(idx, 3));
         GameView.addStar(spriteAt(idx, 4));
         Loader.updateModeArrows();
      }

      if(newFrame == 2) {
         TextLabel scoreLabel;
         (scoreLabel = labelAt(idx, 0)).setResource(47);
         KeyRegistry.removeListener(scoreLabel, (byte)12);
         KeyRegistry.removeListener(scoreLabel, (byte)13);
         TextLabel keysLabel;
         (keysLabel = labelAt(idx, 1)).setResource(161);
         barAt(idx, 1).color1 = 16711680;
         barAt(idx, 2).color1 = 13290186;
         barAt(idx, 3).color1 = 13290186;
         GameView.addStar(barAt(idx, 2));
         GameView.addStar(barAt(idx, 3));
         TextLabel scoreFull;
         GameView.addStar(scoreFull = labelAt(idx, 2));
         KeyRegistry.removeListener(scoreFull, (byte)12);
         KeyRegistry.removeListener(scoreFull, (byte)13);
         GameView.addStar(labelAt(idx, 1));
         GameView.addStar(spriteAt(idx, 1));
         GameView.addStar(spriteAt(idx, 2));
         GameView.addStar(spriteAt(idx, 3));
         GameView.addStar(spriteAt(idx, 4));
         Loader.updateModeArrows();
         updateColors(newFrame);
      }

   }

   /**
    * Type 64 track title: at frame 3, once the type 0 strip is paused, it pauses and shows column
    * 2 of the selected row; at its last frame it pauses and rewinds to 0 without a rebuild; frame
    * 0 also pauses.
    */
   private static void handleTrack(int idx, int newFrame) {
      if(newFrame == 3 && isPaused((byte)0)) {
         setPaused(idx, true);
         TextLabel track;
         (track = labelAt(idx, 0)).setResource(ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow][2]);
         track.centerScroll();
         KeyRegistry.removeListener(track, (byte)12);
         KeyRegistry.removeListener(track, (byte)13);
      } else if(newFrame == frameCounts[idx] - 1) {
         setPaused(idx, true);
         frames[idx] = 0;
      } else if(newFrame == 0) {
         setPaused(idx, true);
      }

   }

   private static void setDim(int idx) {
      barAt(idx, 0).color1 = 8127548;
   }

   /**
    * Type 66 shows the link chosen by GameConfig.linkIndex: text from column 1 and image code from
    * column 0 of loader.links, with the arrows shown by the label's scrolling and overflowing
    * flags.
    */
   private static void setupLinks(int idx) {
      TextLabel linkLabel;
      (linkLabel = labelAt(idx, 0)).setResource(loader.links[GameConfig.linkIndex][1]);
      GameView.addStar(linkLabel);
      GameSprite linkSprite = findSprite(idx, 121);
      linkSprite.setFromCode(loader.links[GameConfig.linkIndex][0]);
      // With a single link, both switching arrows are hidden.
      if(loader.links.length == 1) {
         findSprite(idx, 65578).setActive(false);
         findSprite(idx, 131114).setActive(false);
      }

      GameSprite leftArrow;
      (leftArrow = findSprite(idx, 131097)).setActive(linkLabel.scrolling);
      GameView.addStar(leftArrow);
      GameSprite rightArrow;
      (rightArrow = findSprite(idx, 196633)).setActive(linkLabel.overflowing);
      GameView.addStar(rightArrow);
      barAt(idx, 0).color1 = 10682368;
   }
}
