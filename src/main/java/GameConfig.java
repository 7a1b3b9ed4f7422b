/**
 * Holds shared game state as public static fields and has no methods, so there is one copy of each
 * value, read and written directly by any class.
 */
public final class GameConfig {

    public static int menuRow = 0;
    public static int introLoops = 0;

    public static int messageText;
    public static int messageLeftLabel;
    public static int messageRightLabel;

    public static short messageLeftState;
    public static short messageRightState;
    public static byte volumeChoice;
    public static boolean gameMenuUnlocked;

    public static int dialogId;
    public static int dialogText;

    public static byte dialogAnswer = 0;

    public static short dialogReturnState;
    public static byte phase;
    public static byte menuGroup = 0;

    public static boolean phaseHintShown;
    public static boolean previewHintShown;
    public static boolean wardrobeHintShown;
    public static boolean characterHintShown;
    public static boolean hintShown;
    public static boolean examHintShown;
    public static boolean roundHintShown;

    public static short pauseReturnState;
    public static boolean showScoreInPause;
    public static boolean inStory;
    public static boolean loaded;
    public static boolean inRound;
    public static boolean inOutfits;
    public static boolean detailView;
    public static boolean inFreeDressing;
    public static boolean resumed;
    public static boolean itemBought;

    public static boolean tallyDone = false;
    public static boolean resetDone = false;

    public static int tallyCount;
    public static int tallyStep;

    public static int tallyTarget;
    public static int highScoreRow;
    public static int outfitSlot = 0;
    public static int firstShownSlot = 0;

    public static boolean nameEntryOpen = false;

    public static int slideshowTimer = -1;
    public static boolean returnToMenu = false;

    public static int rowFill;
    public static boolean timedRound;
    public static boolean puzzleMode;
    public static boolean volumeSelectOpen;
    public static boolean characterViewBack;

    public static boolean loopByRestart = false;
    public static boolean retryStart = false;
    /** While set, SoundPlayer only records the requested sound. No device here sets it. */
    public static boolean deferSound = false;
    /** While set, GameView does not open the pause menu. No device here sets it. */
    public static boolean inTransition = false;

    public static int linkIndex;

    /**
     * One entry per group of ResourceTable.layoutData, so a group added there gets a place here
     * without other changes.
     */
    public static int[] lastMenuRows = new int[ResourceTable.layoutData.length];

    public static byte outfitCategory = 1;

}
