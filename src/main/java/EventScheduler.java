/**
 * Runs up to 15 countdown timers, each of which raises a key event through KeyRegistry when it is
 * due; tick advances them by the wall-clock time since its previous call. Each row holds the
 * elapsed count (-1 when stopped), the deadline, the event to raise, the initial delay and the
 * repeat interval (0 for one shot). start hands out a row that begins paused, so a caller must
 * resume it or call setPaused with true before it counts.
 */
public final class EventScheduler {

    /**
     * Subtracts time from the next tick's elapsed value, so a 500 ms gap with 480 pending counts
     * as 20; it goes back to -1 after use.
     */
    public static long pendingDelta = -1L;

    private static int[][] timers = new int[15][5];

    private static boolean[] pausedTimers = new boolean[15];

    /**
     * Only rows below timerCount are ticked or reused; start grows the count when no stopped row
     * is free.
     */
    private static int timerCount;
    private static long lastTime;
    private static long nowTime;
    private static int elapsed;
    private static int stepTime;

    public static void tick() {
        lastTime = nowTime;
        nowTime = System.currentTimeMillis();
        if (pendingDelta != -1L) {
            lastTime += pendingDelta;
            pendingDelta = -1L;
        }
        // Takes the absolute difference, so a clock that steps backwards still counts forward.
        elapsed = (int) (nowTime - lastTime < 0L ? lastTime - nowTime
                : nowTime - lastTime);
        for (int index = 0; index < timerCount; index++) {
            // A repeating timer advances by at most one interval per tick, so it fires at most
            // once after a long gap: interval 100 and a 250 ms gap add 100.
            if (timers[index][4] != 0 && elapsed > timers[index][4]) {
                stepTime = timers[index][4];
            } else {
                stepTime = elapsed;
            }
            if (timers[index][0] >= 0 && !pausedTimers[index]) {
                if ((timers[index][0] += stepTime) >= timers[index][1]) {
                    // A repeating timer moves its deadline on by one interval and keeps counting;
                    // a one-shot timer stops.
                    if (0 != timers[index][4]) {
                        timers[index][1] += timers[index][4];
                    } else {
                        timers[index][0] = -1;
                    }
                    KeyRegistry.setKeyDown((byte) timers[index][2]);
                }
            }
        }
    }

    public static void resetAll() {
        for (int index = 0; index < 15; index++) {
            timers[index][0] = -1;
        }
    }

    public static int start(int delay, int type, boolean repeat) {
        int scan;
        int slot = 0;
        for (scan = 0; scan < timerCount; scan++) {
            if (timers[scan][0] < 0) {
                slot = scan;
                break;
            }
        }
        if (scan == timerCount) {
            slot = timerCount++;
        }
        if (repeat) {
            configure(slot, delay, type, delay);
        } else {
            configure(slot, delay, type, 0);
        }
        return slot;
    }

    public static int getEvent(int slot) {
        return timers[slot][2];
    }

    private static void configure(int slot, int delay, int type, int interval) {
        timers[slot][0] = 0;
        timers[slot][1] = delay;
        timers[slot][2] = type;
        timers[slot][3] = delay;
        timers[slot][4] = interval;
        pausedTimers[slot] = true;
    }

    public static void restart(int slot) {
        timers[slot][1] = timers[slot][3];
        timers[slot][0] = 0;
    }

    /**
     * Only true has an effect: it restarts the timer from its initial delay and unpauses it, while
     * false changes nothing.
     */
    public static void setPaused(int slot, boolean paused) {
        if (paused) {
            timers[slot][1] = timers[slot][3];
            timers[slot][0] = 0;
            pausedTimers[slot] = false;
        }
    }

    public static void stop(int slot) {
        timers[slot][0] = -1;
    }

    public static void stopAll() {
        for (int index = 0; index < 15; index++) {
            timers[index][0] = -1;
        }
    }

    public static void resume(int slot) {
        // -1000 applies the change to all 15 rows.
        if (slot == -1000) {
            for (int index = 0; index < 15; index++) {
                pausedTimers[index] = false;
            }
            return;
        }
        pausedTimers[slot] = false;
    }

    public static void pause(int slot) {
        if (slot == -1000) {
            for (int index = 0; index < 15; index++) {
                pausedTimers[index] = true;
            }
            return;
        }
        pausedTimers[slot] = true;
    }

    public static void unpause(int slot) {
        if (slot == -1000) {
            for (int index = 0; index < 15; index++) {
                pausedTimers[index] = false;
            }
            return;
        }
        pausedTimers[slot] = false;
    }

    public static int pausedMask() {
        int mask = 0;
        for (int index = 0; index < 15; index++) {
            if (pausedTimers[index]) {
                mask |= 1 << index;
            }
        }
        return mask;
    }

    private static boolean isActive(int slot) {
        if (!pausedTimers[slot] && timers[slot][0] != -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first row with this event that is both running and unpaused, or -1.
     */
    public static int findByType(byte type) {
        for (int index = 0; index < 15; index++) {
            if (timers[index][2] == type && isActive(index)) {
                return index;
            }
        }
        return -1;
    }

}
