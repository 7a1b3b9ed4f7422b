/**
 * Linear congruential generator: next() multiplies, adds and masks the seed and returns its bits
 * above the lowest 16; reset() seeds it from the clock.
 */
public final class LcgRandom {
   public static long seed;
   public static long mask;

   public static void reset() {
      seed = System.currentTimeMillis();
      mask = 281474976710655L;
   }

   public static long abs(long value) {
      return (value ^ ~(value >> 63 & 1L) + 1L) + (value >> 63 & 1L);
   }

   public static int next() {
      return (int)((seed = seed * 25214903917L + 11L & mask) >>> 16);
   }
}
