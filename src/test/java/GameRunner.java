import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game's MIDlet in this JVM with MicroEmulator's Headless host, from target/classes
 * (loaded and instrumented by the MIDlet class loader), and drives it as a player: key presses go
 * to GameView.keyPressed, and the game's statics are read through the MIDlet's class loader.
 */
public final class GameRunner {
  /**
   * Negative codes are the emulator's codes for the soft keys, select and the arrows; STAR is 42,
   * the character code of '*'.
   */
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42, CLEAR = -16;
  /**
   * Default wait in milliseconds for waitFor and waitForState: 20 seconds.
   */
  static final long TIMEOUT = 20000;

  /**
   * The one game this JVM drives; start ends it first, since MIDletBridge has a single current
   * MIDlet.
   */
  private static GameRunner running;
  /**
   * The game's classes come from the MIDlet's class loader, so names must be resolved through it;
   * the test's own loader would give other classes with other statics.
   */
  private ClassLoader loader;
  private MIDlet midlet;

  static {
    // The record store lives in files under this test JVM's own home (see the pom), fresh for
    // each test class.
    deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
  }

  /**
   * Children go first because File.delete fails on a directory that is not empty. A missing path
   * gives null from listFiles and is passed over without an exception.
   */
  static void deleteAll(File f) {
    File[] in = f.listFiles();
    if (in != null) for (File c : in) deleteAll(c);
    f.delete();
  }

  /**
   * Starts the MIDlet on the record store that the earlier starts of this JVM left; extra
   * arguments go to Headless before the MIDlet class. A game still running is ended first.
   */
  public static GameRunner start(String... extra) throws Exception {
    if (running != null) running.stop();
    // Kept so the wait below does not take the previous MIDlet, which can still be current just
    // after Headless.main returns.
    MIDlet before = MIDletBridge.getCurrentMIDlet();
    // Extra arguments come first and the five fixed ones last, with CMIDlet always the final one:
    // two extras give seven arguments.
    String[] args = new String[extra.length + 5];
    System.arraycopy(extra, 0, args, 0, extra.length);
    // "--rms file" keeps the record store in files, so a later start in this JVM reads what an
    // earlier one stored.
    System.arraycopy(new String[] {"--rms", "file", "--appclasspath", "target/classes", "CMIDlet"}, 0, args, extra.length, 5);
    Headless.main(args);
    GameRunner g = running = new GameRunner();
    g.waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != before
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet"));
    g.midlet = MIDletBridge.getCurrentMIDlet();
    g.loader = g.midlet.getClass().getClassLoader();
    return g;
  }

  public MIDlet midlet() { return midlet; }

  /** Ends the game as its exit does, through the loop and destroyApp. */
  public void stop() throws Exception {
    // appState 2 is the value the exit path leaves, which the loop then acts on. The 500 ms give
    // the loop time to run destroyApp.
    if ((Integer)get("CMIDlet.appState") != 2) {
      set("CMIDlet", "appState", 2);
      Thread.sleep(500);
    }
    running = null;
  }

  /**
   * Initialising the class here runs its static initialisers before any field is read.
   */
  public Class<?> cls(String name) throws Exception { return Class.forName(name, true, loader); }

  /** A static field, or a field of a static field: "CMIDlet.worker.activeStateId". */
  public Object get(String path) throws Exception {
    // The first part names a class and each later part names a field. The first field is read as a
    // static with a null receiver. If a middle value is null, the next instance field read throws
    // NullPointerException, and waitFor treats that as not yet.
    String[] p = path.split("\\.");
    Object o = null;
    Class<?> c = cls(p[0]);
    for (int i = 1; i < p.length; i++) {
      Field f = field(c, p[i]);
      o = f.get(o);
      // The next field is looked up on the value's runtime class, so fields that only a subclass
      // declares are found.
      if (o != null) c = o.getClass();
    }
    return o;
  }

  public int getInt(String path) throws Exception { return ((Number)get(path)).intValue(); }

  public void set(String cls, String name, Object value) throws Exception { field(cls(cls), name).set(null, value); }

  /**
   * getDeclaredField sees only one class's own fields, so superclasses are walked. The nearest
   * declaration wins, and it is made accessible so private fields can be read.
   */
  static Field field(Class<?> c, String name) throws NoSuchFieldException {
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      try {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) { }
    }
    throw new NoSuchFieldException(c.getName() + "." + name);
  }

  /** Calls a static method whose arguments are all ints. */
  public Object call(String cls, String name, int... args) throws Exception {
    return invoke(cls(cls), null, name, args);
  }

  /** Calls a method of the game's object o whose arguments are all ints. */
  public static Object call(Object o, String name, int... args) throws Exception {
    return invoke(o.getClass(), o, name, args);
  }

  /**
   * The first method with the name and arity wins, so overloads of equal arity are not told apart.
   * A byte parameter gets the int narrowed (200 becomes -56), and a boolean gets true for any
   * nonzero value. Every other parameter gets an Integer, so a short or char parameter fails with
   * IllegalArgumentException.
   */
  static Object invoke(Class<?> c, Object o, String name, int... args) throws Exception {
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Method m : k.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          Object[] a = new Object[args.length];
          for (int i = 0; i < args.length; i++) {
            Class<?> t = m.getParameterTypes()[i];
            a[i] = t == byte.class ? (Object)(byte)args[i] : t == boolean.class ? (Object)(args[i] != 0) : (Object)args[i];
          }
          return m.invoke(o, a);
        }
      }
    }
    throw new NoSuchMethodException(c.getName() + "." + name);
  }

  /**
   * Calls a method, private ones too, of o, or a static one of o when it is a class, with the
   * arguments as they are given (a Byte for a byte parameter).
   */
  public static Object run(Object o, String name, Object... args) throws Exception {
    // Arguments are not converted, so callers pass the exact boxed type, such as (short)0 for a
    // short. A Class argument always means a static call, never a method of the Class object.
    Class<?> c = o instanceof Class ? (Class<?>)o : o.getClass();
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Method m : k.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(o instanceof Class ? null : o, args);
        }
      }
    }
    throw new NoSuchMethodException(c.getName() + "." + name);
  }

  /** The number of frames of animation type t. */
  public static int frames(GameRunner g, int t) throws Exception { return (Integer)g.call("GameData", "getCount", t); }

  public int state() throws Exception { return getInt("CMIDlet.worker.activeStateId"); }

  /**
   * Presses and releases a key once the game takes input again, a moment later as a player would:
   * a key that lands while the loop is inside a pass is wiped at the pass's end.
   */
  public void press(int keyCode) throws Exception {
    // The game must be accepting input again before the key goes in; the 100 ms are the player's
    // moment.
    waitFor("input", () -> !(Boolean)get("GameView.inputBlocked"));
    Thread.sleep(100);
    Object view = get("GameView.instance");
    // Released right after being pressed; the 150 ms after it give the loop a pass to read the
    // key.
    view.getClass().getMethod("keyPressed", int.class).invoke(view, keyCode);
    view.getClass().getMethod("keyReleased", int.class).invoke(view, keyCode);
    Thread.sleep(150);
  }

  /**
   * Presses a key until what it does shows. Where timers keep the loop busy (the puzzle, the
   * rounds), a key can land inside a pass and be wiped, and a player presses again.
   */
  public void pressUntil(int keyCode, String what, Callable<Boolean> done) throws Exception {
    // At most three presses, 1.5 s apart. After that comes the full wait with no further press.
    // Only the timeout's AssertionError is caught.
    for (int i = 0; i < 3; i++) {
      press(keyCode);
      try {
        waitFor(what, 1500, done);
        return;
      } catch (AssertionError e) { }
    }
    waitFor(what, done);
  }

  public void waitForState(int id) throws Exception {
    // stateChanged must also be false, so the switch has finished and is not just requested. The
    // 300 ms let the new screen settle before a key arrives.
    waitFor("state " + id, () -> state() == id && !(Boolean)get("CMIDlet.worker.stateChanged"));
    Thread.sleep(300);
  }

  public void waitFor(String what, Callable<Boolean> ok) throws Exception {
    waitFor(what, TIMEOUT, ok);
  }

  public void waitFor(String what, long timeout, Callable<Boolean> ok) throws Exception {
    long end = System.currentTimeMillis() + timeout;
    while (true) {
      try {
        // Until the deadline, an exception from the check counts as not yet, for example a field
        // that is still null. After the deadline that same exception is rethrown.
        if (ok.call()) return;
      } catch (Exception e) {
        if (System.currentTimeMillis() > end) throw e;
      }
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  /** Types text with the phone keys' letters (multi-tap), waiting out the key's cycle between letters. */
  public void type(String text) throws Exception {
    // Each digit is followed by its letters, so the gap in index is the number of presses. 'z' is
    // four after '9' and takes four presses of '9'; 'e' takes two of '3'. Only lowercase a to z
    // work. Any other character gives indexOf -1, and charAt(-1) throws.
    String keys = "2abc3def4ghi5jkl6mno7pqrs8tuv9wxyz";
    for (char c : text.toCharArray()) {
      int at = keys.indexOf(c), key = at;
      while (!Character.isDigit(keys.charAt(key))) key--;
      // The digit characters are the phone's key codes, so '9' is sent as 57.
      for (int i = key; i < at; i++) press(keys.charAt(key));
      // Without this pause, a next letter on the same key would keep cycling the current one.
      Thread.sleep(1100);
    }
  }

  /** Moves the cursor of the menu on screen down to a row, and opens it. */
  public void open(int row) throws Exception {
    // row must be a row of the menu shown. Each DOWN is followed by a wait until the cursor has
    // moved and ItemManager.isPaused(0) holds, before the next key.
    while (getInt("GameConfig.menuRow") != row) {
      int was = getInt("GameConfig.menuRow");
      press(DOWN);
      waitFor("the cursor", () -> getInt("GameConfig.menuRow") != was && (Boolean)call("ItemManager", "isPaused", 0));
    }
    press(SOFT_LEFT);
  }

  /** From a fresh start through the volume choice and the intro to the main menu. */
  public void toMainMenu() throws Exception {
    // State 26 is where a fresh start waits for the volume choice; 3 and 4 follow after the
    // choice.
    waitForState(26);
    waitFor("the volume choice", () -> (Boolean)get("GameConfig.volumeSelectOpen"));
    press(SOFT_LEFT);
    waitForState(3);
    press(SELECT);
    waitForState(4);
  }
}
