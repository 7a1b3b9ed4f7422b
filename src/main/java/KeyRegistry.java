/**
 * Static shared input state with three parts. It keeps a bit set of held key codes and a queue of
 * up to ten distinct pressed codes that pollQueue reads in order. It also holds per-event lists of
 * Sprite listeners, 81 event ids with at most 20 listeners each. saveState and restoreState keep a
 * stack of at most two snapshots of the queue and the listener lists, so a nested screen can
 * replace listeners and later put the earlier ones back.
 */
public final class KeyRegistry {
    /**
     * Held keys: key code k lives in word k >> 5, bit k & 31, so codes 0 to 95 fit in three words.
     */
    private static int[] pressedBits = new int[3];
    /**
     * Press order of distinct keys since the last clearQueue. queueHead marks how far pollQueue
     * has read.
     */
    private static int[] queue = new int[10];
    private static int queueSize = 0;
    private static int queueHead = 0;

    /**
     * Each event id gets an array of 20 slots on its first addListener. Only the first
     * listenerCounts entries are live.
     */
    public static Sprite[][] listeners = new Sprite[81][];

    public static int[] listenerCounts = new int[81];

    /**
     * Snapshot stack of depth two, allocated on the first saveState. saveDepth counts the filled
     * levels.
     */
    private static int[][] savedQueues;

    private static int[] savedSizes;

    private static int[] savedHeads;

    private static Sprite[][][] savedListeners;
    public static int saveDepth;

    /**
     * A code of -1 is ignored. Example: key 40 sets bit 8 of word 1.
     */
    public static void setKeyDown(int keyCode) {
        if (keyCode == -1)
            return;
        int slot = keyCode >> 5;
        int bit = keyCode & 31;

        int mask = 1 << bit;
        pressedBits[slot] |= mask;

        // The duplicate check runs over every entry since clearQueue, including ones already
        // polled, so a key is queued at most once until the queue is cleared. Once ten are queued,
        // further presses still mark the key held but are not queued.
        if (queueSize < 10) {
            for (int i = 0; i < queueSize; i++)
                if (queue[i] == keyCode)
                    return;
            queue[queueSize++] = keyCode;
        }
    }

    public static void setKeyUp(int keyCode) {
                    int slot = keyCode >> 5;
                    int bit = keyCode & 31;
                    int mask = 1 << bit;
                    pressedBits[slot] &= ~mask;
    }

    public static boolean anyKeyDown() {
        for (int i = 0; i < pressedBits.length; i++) {
            if (pressedBits[i] != 0) return true;
        }
        return false;
    }

    public static boolean isKeyDown(int keyCode) {
                    int slot = keyCode >> 5;
                    int bit = keyCode & 31;
                    int mask = 1 << bit;
                    if ((pressedBits[slot] & mask) != 0) return true;
                    return false;
    }

    public static void clearQueue() {
                    // Drops both read and unread entries. Held-key bits are left as they are.
                    queueSize = 0;
                    queueHead = 0;
    }

    public static boolean hasQueued() {
                    if (queueSize > 0) return true;
                    return false;
    }

    public static void clearListeners() {
                    for (byte event = 0; event < listeners.length; event = (byte)(event + 1)) {
                                    // An event whose list was never created has count 0, so the
                                    // inner loop does nothing for it.
                                    for (int i = 0; i < listenerCounts[event]; i++) listeners[event][i] = null;
                                    listenerCounts[event] = 0;
                    }
    }

    public static void addListener(Sprite sprite, byte eventId) {
        // A full list ignores the new listener, and the loop below keeps a sprite from being added
        // twice to one event.
        if (listenerCounts[eventId] == 20)
            return;

        if (listeners[eventId] == null) {
            listeners[eventId] = new Sprite[20];
            listenerCounts[eventId] = 0;
        }

        for (int i = 0; i < listenerCounts[eventId]; i++) {
            if (listeners[eventId][i] == sprite) return;
        }

        listeners[eventId][listenerCounts[eventId]] = sprite;
        listenerCounts[eventId]++;
    }

    public static void removeListener(Sprite sprite, byte eventId) {
        if (eventId == -1) return;
        int shiftStart = -1;
        int i = 0;
        // After the sprite is found, each later slot takes its successor, which shifts the tail
        // left by one. The last slot of the array is cleared instead. Example: removing B from
        // [A,B,C] leaves [A,C], count 2. A sprite that is not listed changes nothing.
        while (i < listenerCounts[eventId]) {
                        if (shiftStart == -1) {
                                        if (listeners[eventId][i] == sprite) {
                           shiftStart = i;

                            if (i < listeners[eventId].length - 1) {
                                                listeners[eventId][i] = listeners[eventId][(i + 1)];
                            }
                            else listeners[eventId][i] = null;
                        }
        }
        else if (i < listeners[eventId].length - 1) listeners[eventId][i] = listeners[eventId][(i + 1)];
                        else listeners[eventId][i] = null;

                        i++;
    }

        if (shiftStart != -1)
            listenerCounts[eventId]--;
    }

    public static Sprite getListener(byte eventId, int index) {
                    return listeners[eventId][index];
    }

    public static int pollQueue() {
        // Returns -1 once every queued key has been read.
        if (queueHead == queueSize) return -1;
        return queue[(queueHead++)];
    }

    public static boolean replaceKey(int oldKey, int newKey) {
        // Acts only if oldKey is held. The new key goes through setKeyDown, so it is also queued
        // if there is room.
        if (isKeyDown(oldKey)) {
            setKeyUp(oldKey);
            setKeyDown(newKey);
            return true;
        }
        return false;
    }

    public static void clearKeyBits() {
                    for (int i = 0; i < 3; i++) pressedBits[i] = 0;
    }

    public static void saveState() {
        if (savedQueues == null) {
                        savedQueues = new int[2][];
                        savedListeners = new Sprite[2][][];
                        savedSizes = new int[2];
                        savedHeads = new int[2];
                        saveDepth = 0;
        }

        // A third nested save is ignored, so the next restore pops the second level.
        if (saveDepth >= 2) return;

        savedQueues[saveDepth] = new int[queue.length];
        System.arraycopy(queue, 0, savedQueues[saveDepth], 0, queue.length);
        savedSizes[saveDepth] = queueSize;
        savedHeads[saveDepth] = queueHead;

        savedListeners[saveDepth] = new Sprite[listeners.length][];

        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] == null)
                continue;
            // Only the live part of each list is copied, so the copy's length records the count.
            savedListeners[saveDepth][i] = new Sprite[listenerCounts[i]];
            System.arraycopy(listeners[i], 0, savedListeners[saveDepth][i], 0, savedListeners[saveDepth][i].length);
        }

        saveDepth++;
    }

    public static void restoreState() {
        // With nothing saved, restore does nothing.
        if (saveDepth - 1 < 0) return;
        saveDepth--;

        System.arraycopy(savedQueues[saveDepth], 0, queue, 0, queue.length);
        savedQueues[saveDepth] = null;

        queueSize = savedSizes[saveDepth];
        queueHead = savedHeads[saveDepth];

        // Only events that had a list when saved are restored. Lists created since then keep their
        // current listeners.
        for (int i = 0; i < savedListeners[saveDepth].length; i++) {
            if (savedListeners[saveDepth][i] == null)
                continue;
            // The count comes from the snapshot length. Slots past it are not cleared, but they
            // are no longer live.
            listenerCounts[i] = savedListeners[saveDepth][i].length;
            System.arraycopy(savedListeners[saveDepth][i], 0, listeners[i], 0, savedListeners[saveDepth][i].length);
        }

        savedListeners[saveDepth] = (Sprite[][])null;
    }
}
