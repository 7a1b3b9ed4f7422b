public interface KeyTables {
    /**
     * Each table here is a constant byte array shared through the interface.
     */
    byte[] rowMapA = new byte[]{28, 21, 23, 22, 24, 25, 26};
    byte[] rowMapB = new byte[]{16, 17, 10, 11, 12, 13, 15};
    byte[] modeCodesC = new byte[]{1, 2};
    byte[] modeCodesD = new byte[]{0, 2, 1};

    byte[] codeMapE = new byte[]{3, 4, 2, 5, 6};
    byte[] flagF = new byte[]{1};
    byte[] orderG = new byte[]{0, 2, 3, 4, 5, 6, 1};

    byte[] zeroH = new byte[1];
    byte[] zeroI = new byte[1];
    byte[] modeCodesJ = new byte[]{0, 2, 1};
    byte[] sequenceTable = new byte[]{0, 5, 4, 3, 6, 1};
}
