/**
 * Rows in the third and fifth groups carry a third value that the other rows lack. GameConfig
 * sizes lastMenuRows from the number of groups.
 */
public interface ResourceTable {

    byte[] emptyBytes = new byte[0];

    int[][][] layoutData = {
        {
            {0, 655380},
            {1, 131092},
            {2, 65556},
            {3, 196628},
            {4, 262164}
        },
        {{9, 720916}, {10, 327700}},
        {
            {5, 524308, 139},
            {6, 589844, 138},
            {7, 393236, 140},
            {8, 458772, 144},
            {11, 786452, 143}
        },
        {{38, -1}, {2, -1}, {9, -1}, {33, -1}},
        {
            {14, 851988, 142},
            {15, 917524, 141},
            {13, 983060, 145}
        }
    };

    int[] keyCodes = {70, 69, 68};

}
