/**
 * Static results of HuffmanTable.decodePair: x and y for pairs, plus v and w for quadruples.
 */
public final class QuadValues {
    static int xValue;
    static int yValue;
    static int vValue;
    static int wValue;
}
