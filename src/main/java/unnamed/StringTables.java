package unnamed;

public class StringTables {
    public static final int maskN;
    public static int fixedBias;
    public static int[] curveA;
    public static int[] curveB;
    public static int scaleK;
    public static int shiftL;
    public static int halfL;
    public static int[] curveO;
    public static int[] curveP;
    public static int quarterM;
    public static int[] stepR;
    public static int[] stepS;
    public static int[] stepT;
    public static int offsetU;
    public static int offsetV;
    public static int[] tableW;
    public static int offsetX;
    public static int[] tableY;
    public static int offsetZ;

    static {
        int[] emptyA = {};
        int[] emptyB = {};

        curveA = decodeTable(0x39, "");
        curveB = decodeTable(0x34, "");

        scaleK = 196608;
        shiftL = curveB[3] << 16;
        halfL = shiftL >> 1;
        maskN = (curveB[1] << 16) - 1;

        int[][] tablesA = {
            decodeTable(0x44, ""),
            new int[0]
        };
        int[][] tablesB = {
            decodeTable(0x00, ""),
            new int[0]
        };
        int[][] tablesC = {
            decodeTable(0x26, ""),
            new int[0]
        };
        int[][] tablesD = {
            decodeTable(0x1d, ""),
            new int[0]
        };

        curveO = decodeTable(0x3f, "");
        curveP = decodeTable(0x4d, "");

        int[][] pairTables = {
            decodeTable(0x09, ""),
            decodeTable(0x13, "")
        };

        quarterM = 4 * halfL;
        int[] multiples = {
            quarterM,
            5 * halfL,
            6 * halfL,
            7 * halfL
        };

        stepR = decodeTable(0x5c, "");
        stepS = decodeTable(0x57, "");
        stepT = decodeTable(0x52, "");

        offsetU = -1310720;
        offsetV = -131072;

        tableW = decodeTable(0x2f, "");
        offsetX = -262144;

        tableY = decodeTable(0x2f, "");
        offsetZ = 1966080;

        fixedBias = -1310720;
    }

    // The char at offset holds the table length; the following chars are the values.
    public static int[] decodeTable(int offset, String encoded) {
        char length = encoded.charAt(offset);
        int[] result = new int[length];
        int pos = offset + 1;
        for (int idx = 0; idx < length; pos++) {
            result[idx] = encoded.charAt(pos);
            idx++;
        }
        return result;
    }
}
