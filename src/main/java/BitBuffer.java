/*
 * Keeps two parallel sets of seven layered slots, an active set and a pending set, and draws the
 * slots of whichever set useActive selects, in the order held by slotOrder. Each slot has a shape
 * (packed image id, x, y) and a type number. The accessors tableFor, xOf, yOf, idOf and getType
 * all read the selected set, so code that must touch the other set flips useActive around the call
 * and then restores it. Key events step the slot named by sequence[cursor] to its next or previous
 * type through setItem, which loads the shape, offsets it by slot 0, rebuilds the layer order
 * through applyRules and recomputes the bounds. save packs both sets' types and the unlock
 * bitmasks into 30 bytes, and load replays a stored array through setItem.
 */
import javax.microedition.lcdui.Graphics;

public final class BitBuffer extends Sprite {

    /**
     * Positions within each slot's shape array: the packed image id, then x, then y.
     */
    public static int idIndex = 0;
    public static int xIndex = 1;
    public static int yIndex = 2;

    public static BitBuffer instance = null;
    /**
     * A 30-byte array in the layout that save writes; load consumes it once and sets it back to
     * null.
     */
    public static byte[] pendingSave = null;

    /**
     * Seven shapes per set, indexed by slot number; a null entry means the slot is empty, and idOf
     * reports -1 for it.
     */
    private int[][] activeSlots;
    private int[][] pendingSlots;

    /**
     * One reusable sprite that draw resizes and repositions for each slot before drawing it.
     */
    private GameSprite animator;

    /**
     * Type chosen per slot in each set, with -1 for none; in active mode the type of slot 0 also
     * picks which third of a slot's table loadShape reads.
     */
    private byte[] activeTypes;
    private byte[] pendingTypes;

    /**
     * One group for each of slots 3 to 6, indexed by type; in pending mode stepNext and stepPrev
     * skip any type whose flag is false.
     */
    public boolean[][] unlocked;

    /**
     * Slot numbers in drawing order, with later entries drawn over earlier ones and -1 marking the
     * free places after the filled ones; savedSlotOrder is the base order that applyRules restarts
     * from.
     */
    private byte[] slotOrder;
    private byte[] savedSlotOrder;

    private byte prevKey = -1;
    private byte nextKey = -1;

    /**
     * Selects the set that every accessor reads and writes.
     */
    private boolean useActive = false;

    /**
     * Index into sequence; sequence[cursor] is the slot number that events 15 and 14 change.
     */
    public int cursor = 0;
    public byte[] sequence;
    public boolean reversing;

    public BitBuffer(byte seed) {
        super(null);
        reset(seed);
    }

    public final void reset(byte seed) {
        useActive = false;
        activeSlots = new int[7][];
        pendingSlots = new int[7][];
        activeTypes = new byte[7];
        pendingTypes = new byte[7];
        slotOrder = new byte[7];
        savedSlotOrder = new byte[7];
        unlocked = new boolean[4][];
        animator = new GameSprite();
        // The bounds object must exist before refreshLayout sets its size and position; no slot is
        // filled yet, so the position is left at 65000, 65000.
        super.bounds = new Rect(0, 0, 0, 0);
        refreshLayout();
        // The groups are sized while useActive is false, so they follow the pending tables;
        // phaseItems[0] lists the entries that start unlocked.
        for (int group = 0; group < 4; group++) {
            unlocked[group] = new boolean[GameData.getCount(tableFor(group + 3))];
            for (int col = 0; col < Tables.phaseItems[0][group].length; col++) {
                unlocked[group][Tables.phaseItems[0][group][col]] = true;
            }
        }
        // All types and draw places start empty; then only slot 0 is filled, in both sets, with
        // the seed as its type.
        for (int index = 0; index < activeTypes.length; index++) {
            activeTypes[index] = -1;
            pendingTypes[index] = -1;
            slotOrder[index] = -1;
        }
        // useActive is flipped only so that loadShape reads the active table for the second copy;
        // for slot 0, loadShape applies no block offset in either mode.
        pendingSlots[0] = loadShape(0, seed);
        useActive = true;
        activeSlots[0] = loadShape(0, seed);
        useActive = false;
        activeTypes[0] = seed;
        pendingTypes[0] = seed;
        insertSlot(0, 0);
        // applyRules starts from the saved order, so it starts as this one: slot 0 alone.
        System.arraycopy(slotOrder, 0, savedSlotOrder, 0, slotOrder.length);
        // Slot 1 follows the seed in the same way setItem pairs it with slot 0 (0 gives 11, 1
        // gives 3, 2 gives 12); any other seed leaves slot 1 empty in both sets.
        switch (seed) {
            case 0:
                setItem(1, 11);
                break;
            case 1:
                setItem(1, 3);
                break;
            case 2:
                setItem(1, 12);
                break;
        }
        // useActive is false here, so slots 2 to 6 are filled only in the pending set; an
        // out-of-range type leaves that slot empty with type -1.
        setItem(2, 0);
        setItem(3, 13);
        setItem(4, 2);
        setItem(5, 1);
        setItem(6, 1);
    }

    /**
     * Registers for four events: 15 and 14 step the current slot, and the two given keys move the
     * cursor. unbindKeys removes the same four using the stored keys.
     */
    public final void bindKeys(byte prev, byte next) {
        this.prevKey = prev;
        this.nextKey = next;
        KeyRegistry.addListener(this, (byte) 15);
        KeyRegistry.addListener(this, (byte) 14);
        KeyRegistry.addListener(this, this.prevKey);
        KeyRegistry.addListener(this, this.nextKey);
    }

    public final void unbindKeys() {
        KeyRegistry.removeListener(this, (byte) 15);
        KeyRegistry.removeListener(this, (byte) 14);
        KeyRegistry.removeListener(this, prevKey);
        KeyRegistry.removeListener(this, nextKey);
    }

    /**
     * Switching sets recomputes the bounds from the newly selected set; asking for the set already
     * in use does nothing.
     */
    public final void setEditing(boolean editing) {
        if (editing == this.useActive) return;
        this.useActive = editing;
        refreshLayout();
    }

    /**
     * Size comes from entry 0 of slot 0's table for the selected set. Position is the smallest x
     * and the smallest y among the filled slots, so slots at (10,40) and (30,20) give a position
     * of (10,20).
     */
    private void refreshLayout() {
        // Repaint is requested once with the old bounds and again after they change.
        requestRepaint(ON_TOP);
        Sprite sprite = GameData.createElement(GameData.readCtrlFields(tableFor(0), 0, (byte) 1));
        super.bounds.setSize(sprite.bounds.getWidth(), sprite.bounds.getHeight());
        int minX = 65000;
        int minY = 65000;
        for (int index = 0; index < 7; index++) {
            if (idOf(index) == -1) continue;
            if (xOf(index) < minX) minX = xOf(index);
            if (yOf(index) < minY) minY = yOf(index);
        }
        super.bounds.setPosition(minX, minY);
        requestRepaint(ON_TOP);
    }

    /**
     * Shifts the selected set so that slot 0 lands on (x, y). With slot 0 at (10, 20), moveTo(50,
     * 50) passes the offset (40, 30). Slot 0 must be filled.
     */
    public final void moveTo(int x, int y) {
        setPosition(x - xOf(0), y - yOf(0));
    }

    /**
     * Treats x and y as an offset added to each filled slot of the selected set; the other set
     * does not move.
     */
    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
        for (int index = 0; index < 7; index++) {
            if (idOf(index) == -1) continue;
            if (useActive) {
                activeSlots[index][xIndex] += x;
                activeSlots[index][yIndex] += y;
            } else {
                pendingSlots[index][xIndex] += x;
                pendingSlots[index][yIndex] += y;
            }
        }
    }

    /**
     * Loads the shape for type from slot's table and places it relative to slot 0. A type outside
     * 0 to count-1 empties slots 2 to 6 (type -1) but is ignored for slots 0 and 1. Slots 0 and 1
     * are written to both sets; other slots go only to the selected set.
     */
    public final void setItem(int slot, int type) {
        int[] shape = null;
        if (GameData.getCount(tableFor(slot)) > type && type >= 0) {
            shape = loadShape(slot, type);
        } else if (slot <= 1) return;
        else type = -1;
        // The offset comes from slot 0 as it stands before this call, so a new slot 0 shape lands
        // at its table coordinates shifted by the old slot 0 position, which must exist.
        if (shape != null) {
            shape[xIndex] += xOf(0);
            shape[yIndex] += yOf(0);
        }
        if (useActive) {
            activeSlots[slot] = shape;
            activeTypes[slot] = (byte) type;
            if (slot <= 1) {
                // The flag is flipped so that loadShape and xOf/yOf read the other set, giving
                // that set its own copy placed against its own slot 0; it is then flipped back.
                useActive = false;
                int[] alt;
                if ((alt = loadShape(slot, type)) != null) {
                    alt[xIndex] += xOf(0);
                    alt[yIndex] += yOf(0);
                }
                pendingSlots[slot] = alt;
                pendingTypes[slot] = (byte) type;
                useActive = true;
            }
        } else {
            pendingSlots[slot] = shape;
            pendingTypes[slot] = (byte) type;
            if (slot <= 1) {
                useActive = true;
                int[] alt;
                if ((alt = loadShape(slot, type)) != null) {
                    alt[xIndex] += xOf(0);
                    alt[yIndex] += yOf(0);
                }
                activeSlots[slot] = alt;
                activeTypes[slot] = (byte) type;
                useActive = false;
            }
        }
        // The layer order is rebuilt before the bounds are recomputed; after a slot 0 change, the
        // nested setItem for slot 1 runs both again.
        applyRules();
        refreshLayout();
        // Pairs slot 0 type 0 with slot 1 type 11, 1 with 3 and 2 with 12; any other type leaves
        // slot 1 as it was.
        if (slot == 0) {
            switch (type) {
                case 0:
                    setItem(1, 11);
                    return;
                case 1:
                    setItem(1, 3);
                    return;
                case 2:
                    setItem(1, 12);
                    return;
            }
        }
    }

    /**
     * In active mode, drops the cached image of slot 1 so that draw loads it again; slot 1 must be
     * filled there.
     */
    private void clearSlot() {
        if (useActive) {
            GameData.images[GameData.lowWord(activeSlots[1][idIndex])] = null;
        }
    }

    /**
     * Each call restarts from savedSlotOrder, so moves made by an earlier call never pile up.
     */
    public final void applyRules() {
        for (int index = 0; index < savedSlotOrder.length; index++) {
            slotOrder[index] = savedSlotOrder[index];
        }
        // Only the pending set has rules. A slot 3 type of 3 or less, including -1, takes slot 4
        // out of the order and moves or adds slots 5 and 6 at the end, so they are drawn on top.
        if (!useActive) {
            int type3 = getType(3);
            int type4 = getType(4);
            int type5 = getType(5);
            if (indexOfSlot(3) > -1 && type3 <= 3) {
                removeSlot(4);
                addSlot(5);
                addSlot(6);
            }
            // With slots 3 and 5 in the order, a slot 5 type of 0 or 9 together with a slot 4 type
            // of 7 or 1 also moves slots 5 and 6 to the end.
            if (indexOfSlot(5) > -1 && indexOfSlot(3) > -1 && (type5 == 0 || type5 == 9)
                    && (type4 == 7 || type4 == 1)) {
                addSlot(5);
                addSlot(6);
            }
        }
    }

    /**
     * Picks the next type for slot and applies it through setItem. Active slots above 1 cycle
     * within one third of the table, plus -1 for empty. Pending slots 3 to 6 skip locked types,
     * and pending slot 6 may also become -1.
     */
    private void stepNext(int slot) {
        int last = GameData.getCount(tableFor(slot)) - 1;
        int min = 0;
        int candidate = getType(slot) + 1;
        if (useActive && slot > 1) {
            last = GameData.getCount(tableFor(slot)) / 3 - 1;
            min = -1;
        }
        if (!useActive && slot == 6) min = -1;
        // Worked case: pending slot 4 with 5 entries, type 3, and only 0, 2 and 3 unlocked. Type 4
        // is locked, 5 wraps to 0, and 0 is unlocked, so 0 is chosen. With min -1, the wrap lands
        // on -1, which ends the loop and empties the slot.
        if (!useActive && slot >= 3) {
            candidate = getType(slot);
            do {
                if (++candidate > last) candidate = min;
            } while (candidate != -1 && !unlocked[slot - 3][candidate]);
        }
        // On the plain path, a type+1 past last wraps to min.
        if (candidate > last) {
            setItem(slot, min);
        } else {
            setItem(slot, candidate);
        }
    }

    /**
     * Mirror of stepNext: it moves down, and a candidate below min wraps to last.
     */
    private void stepPrev(int slot) {
        int last = GameData.getCount(tableFor(slot)) - 1;
        int min = 0;
        int candidate = getType(slot) - 1;
        if (useActive && slot > 1) {
            last = GameData.getCount(tableFor(slot)) / 3 - 1;
            min = -1;
        }
        if (!useActive && slot == 6) min = -1;
        if (!useActive && slot >= 3) {
            candidate = getType(slot);
            do {
                if (--candidate < min) candidate = last;
            } while (candidate != -1 && !unlocked[slot - 3][candidate]);
        }
        if (candidate < min) {
            setItem(slot, last);
        } else {
            setItem(slot, candidate);
        }
    }

    /**
     * Places slot at pos after removing any earlier place it had. If pos is at or past the first
     * free place, the slot goes in that free place instead; otherwise entries from pos onward
     * shift right by one, so [0,2,5,-1,...] with insertSlot(1,3) gives [0,3,2,5,-1,...]. The order
     * must hold a free place, since the scan for -1 has no bound.
     */
    private void insertSlot(int pos, int slot) {
        removeSlot(slot);
        int free;
        for (free = 0; slotOrder[free] != -1; free++) {
        }
        if (free <= pos) {
            slotOrder[free] = (byte) slot;
            return;
        }
        for (int k = free; k > pos; k--) {
            slotOrder[k] = slotOrder[k - 1];
        }
        slotOrder[pos] = (byte) slot;
    }

    /**
     * Removes the first place holding slot and shifts later entries left by one. Returns the old
     * index, or -1 when the slot is absent, which leaves the order unchanged.
     */
    private int removeSlot(int slot) {
        int found = -1;
        for (int j = 0; j < slotOrder.length - 1; j++) {
            if (found < 0 && slotOrder[j] == slot) found = j;
            if (found >= 0) {
                slotOrder[j] = slotOrder[j + 1];
            }
        }
        if (found < 0 && slotOrder[slotOrder.length - 1] == slot) {
            found = slotOrder.length - 1;
        }
        // The last place is free after a shift, and when it held the slot itself.
        if (found >= 0) slotOrder[slotOrder.length - 1] = -1;
        return found;
    }

    /**
     * Moves or adds slot to the first free place, after every filled entry, so it is drawn last;
     * returns that place, or -1 when no place is free.
     */
    private int addSlot(int slot) {
        removeSlot(slot);
        int free;
        for (free = 0; free < 7 && slotOrder[free] != -1; free++) {
        }
        if (free == 7) return -1;
        slotOrder[free] = (byte) slot;
        return free;
    }

    /**
     * Sets both the draw order and its saved copy from data; places past data.length stay -1.
     */
    public final void loadSlots(byte[] data) {
        clearSlots();
        System.arraycopy(data, 0, slotOrder, 0, data.length);
        System.arraycopy(data, 0, savedSlotOrder, 0, data.length);
    }

    private void clearSlots() {
        for (int index = 0; index < slotOrder.length; index++) {
            slotOrder[index] = -1;
            savedSlotOrder[index] = -1;
        }
    }

    private int indexOfSlot(int slot) {
        for (int index = 0; index < slotOrder.length; index++) {
            if (slotOrder[index] == slot) return index;
        }
        return -1;
    }

    /**
     * Draws the filled slots of the selected set in slotOrder order. Each id packs the image index
     * in its low word and frame+1 in its high word, so a high word of 0 draws the whole image and
     * a high word of 3 draws frame 2.
     */
    public final void draw(Graphics graphics, Rect clip) {
        if (clip == null) clip = new Rect(super.bounds);
        for (int index = 0; index < 7; index++) {
            if (slotOrder[index] != -1 && idOf(slotOrder[index]) != -1) {
                int id;
                short image = (short) GameData.lowWord(id = idOf(slotOrder[index]));
                short high;
                short frame;
                if ((high = (short) GameData.highWord(id)) == 0) frame = -1;
                else frame = (short) (high - 1);
                animator.imageIndex = image;
                animator.frameIndex = frame;
                // A missing image is loaded when it is drawn, which brings back images cleared by
                // clearSlot and clearImageRange.
                if (GameData.images[image] == null) {
                    GameData.loadImage(image, false, null);
                    System.out.println(new StringBuffer().append("girl stuff ").append(
                            image).toString());
                }
                // If the size cannot be read, the sprite keeps the size left from the previous
                // slot and is still drawn.
                try {
                    if (frame != -1) {
                        animator.bounds.setSize(GameData.getFrameWidth(image, frame),
                                GameData.getFrameHeight(image, frame));
                    } else {
                        animator.bounds.setSize((GameData.images[image]).getWidth(),
                                (GameData.images[image]).getHeight());
                    }
                } catch (java.lang.Throwable ex) {
                    new StringBuffer().append("missing img ").append(image).toString();
                }
                animator.bounds.setPosition(xOf(slotOrder[index]), yOf(slotOrder[index]));
                animator.draw(graphics, clip);
            }
        }
    }

    /**
     * Ignored until a non-empty sequence is set. Events 15 and 14 step slot sequence[cursor]
     * forward and back after dropping cached images. nextKey moves the cursor down and prevKey
     * moves it up; each wraps at the ends and raises key 70 or 69 when it wraps.
     */
    public final void handleEvent(byte event) {
        if (sequence == null || sequence.length == 0) return;
        if (event == 15) {
            clearSlot();
            clearImageRange();
            stepNext(sequence[cursor]);
        } else if (event == 14) {
            clearSlot();
            clearImageRange();
            stepPrev(sequence[cursor]);
        } else if (event == nextKey) {
            reversing = true;
            beginStep();
            if (cursor - 1 >= 0) --cursor;
            else {
                cursor = sequence.length - 1;
                KeyRegistry.setKeyDown(70);
            }
            updateHint();
        } else if (event == prevKey) {
            reversing = false;
            beginStep();
            if (cursor + 1 < sequence.length) ++cursor;
            else {
                cursor = 0;
                KeyRegistry.setKeyDown(69);
            }
        }
        if (sequence[cursor] != 0) {
            updateHint();
        }
        // beginStep schedules key 73 about 80 ms ahead; once it is down, endStep sets the frame
        // that pairs with the one beginStep set.
        if (KeyRegistry.isKeyDown(73)) {
            endStep();
        }
    }

    /**
     * Keeps a reference to the given array, not a copy, and shows the hint and end frame for its
     * first slot.
     */
    public final void setSequence(byte[] sequence) {
        this.sequence = sequence;
        cursor = 0;
        updateHint();
        endStep();
    }

    /**
     * Slot numbers index the table list of the selected set.
     */
    private int tableFor(int slot) {
        if (useActive) return KeyTables.activeTables[slot];
        else return KeyTables.pendingTables[slot];
    }

    /**
     * xOf and yOf require the slot to be filled in the selected set; only idOf accepts an empty
     * slot.
     */
    private int xOf(int slot) {
        if (useActive) return activeSlots[slot][xIndex];
        else return pendingSlots[slot][xIndex];
    }

    private int yOf(int slot) {
        if (useActive) return activeSlots[slot][yIndex];
        else return pendingSlots[slot][yIndex];
    }

    private int idOf(int slot) {
        if (useActive) {
            if (activeSlots[slot] == null) return -1;
            else return activeSlots[slot][idIndex];
        } else {
            if (pendingSlots[slot] == null) return -1;
            else return pendingSlots[slot][idIndex];
        }
    }

    public final int getType(int slot) {
        if (useActive) return activeTypes[slot];
        else return pendingTypes[slot];
    }

    /**
     * Returns null for an index outside the table. In active mode, slots above 1 use a table split
     * into three equal blocks, and slot 0's type picks the block: with 30 entries and slot 0 type
     * 2, index 4 reads entry 24, and any index of 10 or more gives null.
     */
    public final int[] loadShape(int slot, int index) {
        if (index < 0 || index >= GameData.getCount(tableFor(slot))) return null;
        if (useActive && slot > 1) {
            if ((index += (GameData.getCount(tableFor(slot)) / 3) * getType(0))
                    >= (GameData.getCount(tableFor(slot)) / 3) * (getType(0) + 1)) return null;
        }
        return GameData.decodeCtrl(GameData.readCtrlFields(tableFor(slot), index, (byte) 0));
    }

    /**
     * Pending mode only. Starts an 80 ms one-shot timer for event 73 and unpauses it, since new
     * timers start paused, then listens for 73; for slots 3 to 6 it sets item 19 to frames 9, 3, 5
     * and 7.
     */
    private void beginStep() {
        if (sequence == null) return;
        if (useActive) return;
        EventScheduler.resume(EventScheduler.start(80, 73, false));
        KeyRegistry.addListener(this, (byte) 73);
        switch (sequence[cursor]) {
            case 3:
                ItemManager.setFrameFor(19, 9);
                return;
            case 4:
                ItemManager.setFrameFor(19, 3);
                return;
            case 5:
                ItemManager.setFrameFor(19, 5);
                return;
            case 6:
                ItemManager.setFrameFor(19, 7);
                return;
        }
    }

    /**
     * Sets item 19 to the frame one below the one beginStep set for the same slot: 8, 2, 4 and 6
     * for slots 3 to 6. Other slots, an unset sequence or active mode change nothing.
     */
    private void endStep() {
        if (sequence == null) return;
        if (useActive) return;
        switch (sequence[cursor]) {
            case 3:
                ItemManager.setFrameFor(19, 8);
                return;
            case 4:
                ItemManager.setFrameFor(19, 2);
                return;
            case 5:
                ItemManager.setFrameFor(19, 4);
                return;
            case 6:
                ItemManager.setFrameFor(19, 6);
                return;
        }
    }

    /**
     * Active mode sets item 27's frame by slot; for slots 1 and 2 the frame also depends on
     * whether sequence is the same array as KeyTables.summarySequence or confirmSequence. Pending
     * mode sets item 19 only for slots 0 and 2.
     */
    public final void updateHint() {
        if (sequence == null) return;
        if (useActive) {
            switch (sequence[cursor]) {
                case 1:
                    if (sequence == KeyTables.summarySequence) {
                        ItemManager.setFrameFor(27, 7);
                    } else {
                        ItemManager.setFrameFor(27, 0);
                    }
                    return;
                case 2:
                    if (sequence == KeyTables.confirmSequence) {
                        ItemManager.setFrameFor(27, 1);
                    } else {
                        ItemManager.setFrameFor(27, 6);
                    }
                    return;
                case 3:
                    ItemManager.setFrameFor(27, 4);
                    return;
                case 4:
                    ItemManager.setFrameFor(27, 5);
                    return;
                case 5:
                    ItemManager.setFrameFor(27, 2);
                    return;
                case 6:
                    ItemManager.setFrameFor(27, 3);
                    return;
            }
        } else {
            switch (sequence[cursor]) {
                case 0:
                    ItemManager.setFrameFor(19, 0);
                    return;
                case 2:
                    ItemManager.setFrameFor(19, 1);
                    return;
            }
        }
    }

    /**
     * Layout: bytes 0 to 6 hold active types and 7 to 13 hold pending types, with -1 for an empty
     * slot. Four 4-byte values at 14, 18, 22 and 26 follow, one bitmask per unlock group, where
     * bit i is set when entry i is unlocked.
     */
    public final byte[] save() {
        byte[] out = new byte[30];
        for (int index = 0; index < 14; index++) {
            if (index < 7) {
                out[index] = activeTypes[index];
            } else {
                out[index] = pendingTypes[index - 7];
            }
        }
        for (int group = 0; group < 4; group++) {
            int bits = 0;
            for (int bit = 0; bit < unlocked[group].length; bit++) {
                if (unlocked[group][bit]) {
                    bits |= 1 << bit;
                }
            }
            byte[] packed;
            System.arraycopy(packed = ByteUtil.intToBytes(bits), 0, out, 14 + 4 * group, 4);
        }
        return out;
    }

    /**
     * Replays pendingSave in this order: pending types, then active types, then unlock bits. Slot
     * 0 goes first in each pass, so later slots are offset from it and, in active mode, read the
     * block its type picks. Because slots 0 and 1 are written to both sets, the active pass
     * decides them.
     */
    public final void load() {
        if (pendingSave == null) return;
        reset((byte) 0);
        setEditing(false);
        for (int index = 7; index < 14; index++) {
            setItem(index - 7, pendingSave[index]);
        }
        setEditing(true);
        for (int index = 0; index < 7; index++) {
            setItem(index, pendingSave[index]);
        }
        setEditing(false);
        // Unlock bits are ORed onto the entries that reset unlocks, so a save cannot lock an entry
        // that starts unlocked.
        for (int group = 0; group < 4; group++) {
            int bits = ByteUtil.readInt(pendingSave, 14 + 4 * group, true);
            for (int bit = 0; bit < unlocked[group].length; bit++) {
                if ((bits & 1 << bit) != 0) {
                    unlocked[group][bit] = true;
                }
            }
        }
        // Cleared so that another call does nothing until new data is stored.
        pendingSave = null;
    }

    /**
     * Drops cached images 48 to 55; draw loads any of them again when a slot needs it.
     */
    private static void clearImageRange() {
        for (int index = 48; index <= 55; index++) {
            GameData.images[index] = null;
        }
    }
}
