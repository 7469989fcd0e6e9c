/**
 * Holds constant lookup tables as public static arrays, and in the static initializer builds six
 * scaled position arrays from private base arrays. The scale is 0xf8000 divided by the first base
 * node width, 62, which gives 16384. Each entry then becomes scale * base >> 13, so every scaled
 * value is twice its base: anchor X 18 becomes 36 and icon X 99 becomes 198. Changing
 * baseNodeWidths[0] rescales all six arrays together. sizes records the lengths of the three
 * sequences, seven each. The colors and baseNodeHeights arrays are locals of the initializer and
 * are not kept after it runs.
 */
public final class GameTables {
    public static final int[] seqA = new int[]{1, 2, 3, 4, 5, 6, 7};
    public static final int[] seqB = new int[]{3, 4, 5, 6, 7, 1, 2};
    public static final int[] seqC = new int[]{1, 2, 3, 4, 5, 6, 7};
    public static final int[] sizes = new int[]{seqA.length, seqB.length, seqC.length};
    public static final int[] counts = new int[]{5, 5, 4};
    public static final int[] levelSteps = new int[]{1, 2, 4, 6, 8, 10, 12, 14, 16};
    public static final int[] powerTable = new int[]{1, 2, 4, 8, 16};
    public static final int[] stepTable = new int[]{1, 2, 4, 6, 8, 10, 12, 15, 18, 20, 24, 28};
    public static final int[] rampTable = new int[]{1, 3, 5, 8, 12, 15, 18, 21, 25, 30, 36, 42, 50};
    public static final int[] rangeTable = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    public static final int[] tierA = new int[]{5, 7, 10};
    public static final int[] tierB = new int[]{5, 10, 15};
    public static final int[] tierC = new int[]{2, 4, 6};
    private static int[] baseAnchorX = new int[]{18, 21, 41, 50, 51, 42};
    private static int[] baseAnchorY = new int[]{43, 31, 33, 25, 26, 23};
    private static int[] baseLabelX = new int[]{40, 30, 38, 49, 49, 49};
    private static int[] baseD = new int[]{56, 43, 42, 45, 45, 45};
    private static int[] baseIconX = new int[]{60, 64, 74, 99, 99, 99};
    private static int[] baseF = new int[]{42, 36, 36, 23, 23, 23};
    private static int[] baseNodeWidths = new int[]{62, 62, 62, 84, 84, 84};
    public static final int[] nodeAnchorX = new int[6];
    public static final int[] nodeAnchorY = new int[6];
    public static final int[] labelX = new int[6];
    private static int[] scaledO = new int[6];
    public static final int[] iconX = new int[6];
    private static int[] scaledQ = new int[6];

    static {
        int[] colors = new int[]{16742648, 16770643, 16711680, 2447359, 12334591, 16745555, 6373145, 16777215, 197379, 11543078};
        int[] baseNodeHeights = new int[]{77, 66, 59, 47, 48, 50};
        // all tables are scaled relative to the first entry of baseNodeWidths
        int scale = 0xf8000 / baseNodeWidths[0];
        for (int idx = 0; idx < 6; ++idx) {
            nodeAnchorX[idx] = scale * baseAnchorX[idx] >> 13;
        }
        for (int idx = 0; idx < 6; ++idx) {
            nodeAnchorY[idx] = scale * baseAnchorY[idx] >> 13;
        }
        for (int idx = 0; idx < 6; ++idx) {
            labelX[idx] = scale * baseLabelX[idx] >> 13;
        }
        for (int idx = 0; idx < 6; ++idx) {
            scaledO[idx] = scale * baseD[idx] >> 13;
        }
        for (int idx = 0; idx < 6; ++idx) {
            iconX[idx] = scale * baseIconX[idx] >> 13;
        }
        for (int idx = 0; idx < 6; ++idx) {
            scaledQ[idx] = scale * baseF[idx] >> 13;
        }
    }
}
