package unnamed;

public final class Tables extends StringTables {

    public static int unit = curveB[3] << 16;

    public static int half = unit >> 1;


    public static int[][] dirTableA = { decodeTable(54, ""), decodeTable(45, "") };

    public static int[][] dirTableB = { decodeTable(63, ""), decodeTable(18, "") };

    public static int[][] dirTableC = { decodeTable(27, ""), decodeTable(36, "") };

    public static int[][] dirTableD = { decodeTable(9, ""), decodeTable(0, "") };

    public static int stepSize = 4 * half;

    public static int[] stepTable = { stepSize, 5 * half, 6 * half, 7 * half };

    /*===============================================
    
     Method: decodeTable
     Builds an integer table from a string using
     a length prefix.
    
     - Reads the length from the string             -
       at the given offset.                         -
    
     - Creates an array using the                   -
       decoded length.                              -
    
     - Reads each character as a                    -
       table value.                                 -
    
    ===============================================*/

    public static int[] decodeTable(int offset, String src) {
        int i = 0;

        char c = src.charAt(offset);
        int[] r = new int[c];

        offset++;
        while (i < c) {
            r[i] = src.charAt(offset);
            offset++;
            i++;
        }

        return r;
    }

}
