/**
 * Raw device key codes that GameView drops before mapping. This phone has none to drop.
 */
public final class KeyFilter {
  /**
   * Empty, so no key code is dropped.
   */
  public static int[] ignoredKeys = {};
}
