import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes test0.bin, the tables Mp3Panel.readTables reads, in that order. The Huffman trees and the
 * synthesis window are the standard's figures as the served package javazoom:jlayer:1.0.1 holds
 * them; the rest is computed from the standard's formulas. Run from the project's root:
 * java -cp target/jlayer-1.0.1.jar web/MakeTables.java web/test0.bin
 */
public class MakeTables {
    public static void main(String[] args) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[0]));
        // slot head (94), slot tail (48), and 114 skipped bytes: no description of the handset's
        // sound wrapper is at hand, so they stay zero
        out.write(new byte[94 + 48 + 114]);

        // the synthesis window: jlayer keeps D[j + 32i] at 16j + i
        float[] d = (float[]) javazoom.jl.decoder.JavaLayerUtils.deserializeArrayResource("sfd.ser", float.class, 512);
        for (int n = 0; n < 512; n++) {
            out.writeFloat(d[16 * (n % 32) + n / 32]);
        }
        for (int i = 0; i < 64; i++) {
            out.writeFloat((float) Math.pow(2, -i / 2.0));
        }
        for (int i = 0; i < 8192; i++) {
            out.writeFloat((float) Math.pow(i, 4.0 / 3));
        }
        for (int i = 0; i < 16; i++) {
            out.writeFloat(0);
        }
        // IMDCT windows of block types 0 to 3
        for (int type = 0; type < 4; type++) {
            for (int i = 0; i < 36; i++) {
                double w = Math.sin(Math.PI / 36 * (i + 0.5));
                if (type == 2) {
                    w = i < 12 ? Math.sin(Math.PI / 12 * (i + 0.5)) : 0;
                } else if (type == 1 && i >= 18) {
                    w = i < 24 ? 1 : i < 30 ? Math.sin(Math.PI / 12 * (i - 18 + 0.5)) : 0;
                } else if (type == 3 && i < 18) {
                    w = i < 6 ? 0 : i < 12 ? Math.sin(Math.PI / 12 * (i - 6 + 0.5)) : 1;
                }
                out.writeFloat((float) w);
            }
        }

        // the 34 Huffman tables and their 20 trees
        Class<?> tab = Class.forName("javazoom.jl.decoder.huffcodetab");
        java.lang.reflect.Method init = tab.getMethod("inithuff");
        init.setAccessible(true);
        init.invoke(null);
        Object[] tables = (Object[]) read(tab, null, "ht");
        List<int[][]> trees = new ArrayList<>();
        short[][] info = new short[34][7];
        for (int t = 0; t < 34; t++) {
            int[][] tree = (int[][]) read(tab, tables[t], "val");
            if (!trees.contains(tree)) {
                trees.add(tree);
            }
            info[t][0] = (short) (t >= 32 ? 1 : 0);
            info[t][1] = (short) (int) read(tab, tables[t], "xlen");
            info[t][2] = (short) (int) read(tab, tables[t], "ylen");
            info[t][3] = (short) (int) read(tab, tables[t], "linbits");
            info[t][6] = (short) trees.indexOf(tree);
        }
        for (int[][] tree : trees) {
            for (int[] pair : tree) {
                out.writeShort(pair[0]);
                out.writeShort(pair[1]);
            }
            if (tree.length < 513) {
                out.writeShort(-1);
                out.writeShort(-1);
            }
        }
        for (short[] row : info) {
            for (short value : row) {
                out.writeShort(value);
            }
        }

        // the end line of each long scalefactor band at 16 kHz
        int[] ends = {6, 12, 18, 24, 30, 36, 44, 54, 66, 80, 96, 116, 140, 168, 200, 238, 284, 336, 396, 464, 522, 576};
        for (int end : ends) {
            out.writeInt(end);
        }
        // for each line of a reordered short block, the line in band, window, line order it comes from
        int[] shortBands = {0, 4, 8, 12, 18, 26, 36, 48, 62, 80, 104, 134, 174, 192};
        int[] from = new int[576];
        for (int band = 0; band < 13; band++) {
            int width = shortBands[band + 1] - shortBands[band];
            for (int w = 0; w < 3; w++) {
                for (int i = 0; i < width; i++) {
                    from[3 * (shortBands[band] + i) + w] = 3 * shortBands[band] + w * width + i;
                }
            }
        }
        for (int line : from) {
            out.writeInt(line);
        }
        // windowLines and the 256 ints after them are not read by the decoder
        out.write(new byte[(512 + 256) * 4]);
        out.close();
        if (out.size() + 1 > 80000) {
            throw new IllegalStateException("more than the 80,000-byte scratchpad: " + out.size());
        }
    }

    private static Object read(Class<?> tab, Object table, String name) throws Exception {
        Field field = tab.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(table);
    }
}
