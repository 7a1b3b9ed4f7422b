/**
 * Groups constant byte sequences and orderings in one interface; as interface fields each is
 * implicitly public, static and final, so every class using them shares the same array instances.
 */
public interface KeyTables {
    byte[] activeTables = new byte[]{28, 21, 23, 22, 24, 25, 26};
    byte[] pendingTables = new byte[]{16, 17, 10, 11, 12, 13, 15};
    byte[] confirmSequence = new byte[]{1, 2};
    byte[] confirmOrder = new byte[]{0, 2, 1};

    byte[] detailSequence = new byte[]{3, 4, 2, 5, 6};
    byte[] summarySequence = new byte[]{1};
    byte[] outfitOrder = new byte[]{0, 2, 3, 4, 5, 6, 1};

    byte[] wardrobeSequence = new byte[1];
    byte[] zeroI = new byte[1];
    byte[] characterSequence = new byte[]{0, 2, 1};
    byte[] modelOrder = new byte[]{0, 5, 4, 3, 6, 1};
}
