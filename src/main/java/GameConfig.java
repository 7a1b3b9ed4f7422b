/**
 * Global mutable state with no synchronization. Values last as long as the class is loaded;
 * nothing here resets them.
 */
public final class GameConfig {

    public static int frameCount = 0;
    public static int lastFrame = 0;

    public static int timerA;
    public static int timerB;
    public static int timerC;

    public static short moveX;
    public static short moveY;
    public static byte moveDir;
    public static boolean moveFlag;

    public static int scoreA;
    public static int scoreB;

    public static byte lives = 0;

    public static short stage;
    public static byte phase;
    public static byte menuIndex = 0;

    public static boolean paused;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean dirty;
    public static boolean hintShown;
    public static boolean inputLock;
    public static boolean gameOver;

    public static short bonus;
    public static boolean won;
    public static boolean started;
    public static boolean loaded;
    public static boolean saved;
    public static boolean selected;
    public static boolean flashOn;
    public static boolean animating;
    public static boolean tutorial;
    public static boolean muted;

    public static boolean debugMode = false;
    public static boolean fullScreen = false;

    public static int tileX;
    public static int tileY;

    public static int camX;
    public static int camY;
    public static int offsetX = 0;
    public static int offsetY = 0;

    public static boolean ready = false;

    public static int lastChoice = -1;
    public static boolean locked = false;

    public static int level;
    public static boolean victory;
    public static boolean hurt;
    public static boolean blink;
    public static boolean freeze;

    public static boolean resetFlag = false;
    public static boolean exitFlag = false;
    /** While set, SoundPlayer only records the requested sound. No device here sets it. */
    public static boolean deferSound = false;
    /** While set, GameView does not open the pause menu. No device here sets it. */
    public static boolean inTransition = false;

    public static int pendingLevel;

    /**
     * Sized once at class initialisation from the number of layout groups, so it does not follow
     * later changes to that table.
     */
    public static int[] unlockedLevels = new int[ResourceTable.layoutData.length];

    public static byte difficulty = 1;

}
