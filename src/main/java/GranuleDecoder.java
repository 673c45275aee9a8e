/**
 * Decodes the one granule of the MPEG-2 (LSF) Layer III mono frame that FrameReader holds and
 * hands its 576 lines through the synthesis filter, as 576 samples, to the sample buffer.
 */
final class GranuleDecoder {
    /**
     * Tables read from test0.bin by Mp3Panel: the end line of each long scalefactor band, 2^(-i/2),
     * i^(4/3), the IMDCT windows of block types 0 to 3, and for each line of a reordered short
     * block the line it is taken from. windowLines is not used here.
     */
    public static int[] scaleBands;
    /**
     * Read as gainTable[shift * factor]: with shift 2 a factor of 3 reads entry 6, 2^-3 = 0.125,
     * and with shift 1 it reads entry 3.
     */
    public static float[] gainTable;
    /**
     * Indexed by the magnitude of a decoded value, and power restores the sign, so it must reach
     * the largest magnitude the Huffman tables yield.
     */
    public static float[] curveTable;
    /**
     * Row 2 supplies 12 weights for each short window; rows 0, 1 and 3 weight all 36 outputs of a
     * long IMDCT.
     */
    public static float[][] subbandTable;
    public static int[] frameLines;
    public static int[] windowLines;

    /**
     * Start of each short band within one window; the widths of the 13 bands sum to 192, and three
     * windows make 576.
     */
    private static final int[] SHORT_BANDS = {0, 4, 8, 12, 18, 26, 36, 48, 62, 80, 104, 134, 174, 192};
    /**
     * Added to each long band's factor only when preflag is set, which readScaleFactors does for
     * row 2.
     */
    private static final int[] PRETAB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 3, 3, 3, 2, 0};
    /**
     * Scalefactors in each of the four parts, by row, then by long, short or mixed block.
     */
    private static final int[][][] PART_SIZES = {
        {{6, 5, 5, 5}, {9, 9, 9, 9}, {6, 9, 9, 9}},
        {{6, 5, 7, 3}, {9, 9, 12, 6}, {6, 9, 12, 6}},
        {{11, 10, 0, 0}, {18, 18, 0, 0}, {15, 18, 0, 0}}
    };
    /**
     * Each c becomes cs = 1 / sqrt(1 + c^2) and ca = c / sqrt(1 + c^2), so cs^2 + ca^2 = 1 and
     * each butterfly is a rotation; -0.6 gives cs 0.857 and ca -0.514.
     */
    private static final double[] ALIAS = {-0.6, -0.535, -0.33, -0.185, -0.095, -0.041, -0.0142, -0.0037};
    private static final float[] ALIAS_CS = new float[8];
    private static final float[] ALIAS_CA = new float[8];
    /**
     * 2^(i/4) for the two low bits of the global gain.
     */
    private static final float[] QUARTERS = new float[4];
    private static final float[][] COS_LONG = new float[36][18];
    private static final float[][] COS_SHORT = new float[12][6];

    static {
        for (int i = 0; i < 8; i++) {
            double root = Math.sqrt(1 + ALIAS[i] * ALIAS[i]);
            ALIAS_CS[i] = (float) (1 / root);
            ALIAS_CA[i] = (float) (ALIAS[i] / root);
        }
        for (int i = 0; i < 4; i++) {
            // sqrt(sqrt(2^i)) is 2^(i/4): i = 2 gives 1.414.
            QUARTERS[i] = (float) Math.sqrt(Math.sqrt(1 << i));
        }
        for (int i = 0; i < 36; i++) {
            for (int k = 0; k < 18; k++) {
                // The IMDCT term cos(pi / 72 * (2i + 1 + 18)(2k + 1)) for 36 outputs from 18
                // lines.
                COS_LONG[i][k] = (float) Math.cos(Math.PI / 72 * (2 * i + 19) * (2 * k + 1));
            }
        }
        for (int i = 0; i < 12; i++) {
            for (int k = 0; k < 6; k++) {
                // The same form for 12 outputs from 6 lines, with 2i + 1 + 6.
                COS_SHORT[i][k] = (float) Math.cos(Math.PI / 24 * (2 * i + 7) * (2 * k + 1));
            }
        }
    }

    private final SynthesisFilter synth;
    private final SampleBuffer buffer;
    /**
     * Its state, scalefactors and overlap persist across decodeGranule calls, and the overlap
     * joins each granule to the last.
     */
    private final ChannelContext channel = new ChannelContext();
    /**
     * Bit widths of the four scalefactor parts, set by readScaleFactors.
     */
    private final int[] lengths = new int[4];
    /**
     * Huffman-decoded integers, one per frequency line, that requantize scales.
     */
    private final int[] values = new int[576];
    /**
     * Frequency lines, reused in turn by requantize, the short-block reorder, antialias and
     * transform.
     */
    private final float[] lines = new float[576];
    private final float[] reordered = new float[576];
    private final float[] output = new float[36];
    /**
     * 18 time slots of 32 subband samples, each slot handed to synthesize in order.
     */
    private final float[][] slots = new float[18][32];
    /**
     * 1 only for scalefactor row 2; it multiplies PRETAB in requantize.
     */
    private int preflag;
    /**
     * Main-data bytes written to the reservoir, less 4096 for each wrap of its ring.
     */
    private int frameStart = 0;

    GranuleDecoder(FrameReader reader, Mp3FrameHeader header, SynthesisFilter synth, SampleBuffer buffer) {
        this.synth = synth;
        this.buffer = buffer;
        new HuffmanTable();
    }

    /**
     * Writes no samples when the last getHeader found no frame.
     */
    public final void decodeGranule() {
        int mainData = Mp3FrameHeader.getMainDataSize();
        if (mainData < 0) {
            return;
        }

        GranuleState state = channel.state;
        // main_data_begin takes 8 bits and the private bits take 1 in this single-channel LSF side
        // information.
        int dataBegin = FrameReader.getBits(8);
        FrameReader.getBits(1);
        readSideInfo(state);
        // Every main-data byte of this frame enters the reservoir before decoding, since a granule
        // may begin in bytes of an earlier frame.
        for (int i = 0; i < mainData; i++) {
            BitReservoir.writeBits(FrameReader.getBits(8));
        }

        // this granule's main data begins dataBegin bytes before this frame's
        int start = frameStart - dataBegin;
        frameStart += mainData;
        // Once start reaches 4096, both positions drop by one ring length and the reservoir skips
        // a block, so they stay comparable: frameStart 4100 with dataBegin 2 gives start 4098,
        // then 2.
        if (start >= 4096) {
            start -= 4096;
            frameStart -= 4096;
            BitReservoir.skipBlock(4096);
        }
        if (start < 0) {
            // the stream started inside a reservoir: the granule is played as silence
            for (int i = 0; i < 576; i++) {
                lines[i] = 0;
            }
        } else {
            // skip is the bit distance from the reservoir reader to the granule start; a positive
            // 40 reads and drops 16, 16, then 8 bits, and a negative one passes its magnitude to
            // skipBits.
            int skip = (start << 3) - BitReservoir.bitsRead;
            if (skip < 0) {
                BitReservoir.skipBits(-skip);
            }
            for (; skip > 0; skip -= 16) {
                BitReservoir.readBits(skip < 16 ? skip : 16);
            }
            // Records where the part2_3 data begins, so readValues can stop after part2_3_length
            // bits, which include the scalefactors read next.
            GranuleState.setSum(state, BitReservoir.bitsRead);
            readScaleFactors(state);
            readValues(state);
            requantize(state);
        }

        // bias holds the mixed-block flag and phase holds the block type, 2 being short.
        boolean mixed = GranuleState.getBias(state) != 0;
        if (GranuleState.getPhase(state) == 2) {
            // a mixed block's long part, lines 0 to 35, stays in place
            int first = mixed ? 36 : 0;
            for (int i = first; i < 576; i++) {
                reordered[i] = lines[frameLines[i]];
            }
            System.arraycopy(reordered, first, lines, first, 576 - first);
        }
        antialias(GranuleState.getPhase(state), mixed);
        transform(GranuleState.getPhase(state), mixed);
        // 18 slots of 32 samples each give the granule's 576 samples.
        for (int t = 0; t < 18; t++) {
            synth.synthesize(slots[t], buffer);
        }
    }

    /**
     * Reads the side information in bitstream order: part2_3_length, big_values, global_gain, a
     * 9-bit scalefac_compress, the window-switching branch, then scalefac_scale and
     * count1table_select.
     */
    private static void readSideInfo(GranuleState state) {
        GranuleState.setLength(state, FrameReader.getBits(12));
        GranuleState.setCount(state, FrameReader.getBits(9));
        GranuleState.setGain(state, FrameReader.getBits(8));
        GranuleState.setOffset(state, FrameReader.getBits(9));
        int[] tables = GranuleState.getHistory(state);
        int[] subblockGain = GranuleState.getCoefficients(state);
        if (GranuleState.setMark(state, FrameReader.getBits(1)) != 0) {
            int type = GranuleState.setPhase(state, FrameReader.getBits(2));
            int mixed = GranuleState.setBias(state, FrameReader.getBits(1));
            tables[0] = FrameReader.getBits(5);
            tables[1] = FrameReader.getBits(5);
            for (int w = 0; w < 3; w++) {
                subblockGain[w] = FrameReader.getBits(3);
            }
            // region0 is 8 for a pure short block, else 7; a limit of 20 - region0 makes level +
            // limit + 1 equal 21, so for block types 1 and 3 readValues ends region 1 at
            // scaleBands[21], the end of the last long band.
            int region0 = GranuleState.setLevel(state, type == 2 && mixed == 0 ? 8 : 7);
            GranuleState.setLimit(state, 20 - region0);
        } else {
            GranuleState.setPhase(state, 0);
            GranuleState.setBias(state, 0);
            for (int i = 0; i < 3; i++) {
                tables[i] = FrameReader.getBits(5);
            }
            GranuleState.setLevel(state, FrameReader.getBits(4));
            GranuleState.setLimit(state, FrameReader.getBits(3));
        }
        GranuleState.setScale(state, FrameReader.getBits(1));
        GranuleState.setStep(state, FrameReader.getBits(1));
    }

    /**
     * Splits scalefac_compress into four bit widths and a row: 200 gives widths 2, 2, 2, 0 in row
     * 0, 412 gives 0, 3, 0, 0 in row 1, and 501 gives 0, 1, 0, 0 in row 2 with preflag set.
     */
    private void readScaleFactors(GranuleState state) {
        int compress = GranuleState.getOffset(state);
        int row;
        if (compress < 400) {
            lengths[0] = (compress >> 4) / 5;
            lengths[1] = (compress >> 4) % 5;
            lengths[2] = (compress & 15) >> 2;
            lengths[3] = compress & 3;
            row = 0;
        } else if (compress < 500) {
            compress -= 400;
            lengths[0] = (compress >> 2) / 5;
            lengths[1] = (compress >> 2) % 5;
            lengths[2] = compress & 3;
            lengths[3] = 0;
            row = 1;
        } else {
            compress -= 500;
            lengths[0] = compress / 3;
            lengths[1] = compress % 3;
            lengths[2] = 0;
            lengths[3] = 0;
            row = 2;
        }
        preflag = row == 2 ? 1 : 0;

        // 0 for any non-short block, 1 for a pure short block, 2 for a mixed one.
        int block = GranuleState.getPhase(state) != 2 ? 0 : GranuleState.getBias(state) == 0 ? 1 : 2;
        int[] factors = channel.scaleFactors;
        int n = 0;
        for (int part = 0; part < 4; part++) {
            for (int i = 0; i < PART_SIZES[row][block][part]; i++) {
                factors[n++] = BitReservoir.readBits(lengths[part]);
            }
        }
        // Every row reads 21 long, 36 short or 33 mixed factors, so the last long band and the
        // three windows of the last short band always stay 0.
        for (; n < factors.length; n++) {
            factors[n] = 0;
        }
    }

    /**
     * Big values in pairs from the table of their region, then quadruples until part2_3_length
     * bits are used; a quadruple that runs past them is dropped.
     */
    private void readValues(GranuleState state) {
        // end counts from the bit position stored before readScaleFactors, so the scalefactor bits
        // are part of the budget.
        int end = GranuleState.getSum(state) + GranuleState.getLength(state);
        int[] tables = GranuleState.getHistory(state);
        // For short blocks region 0 is the lines below 36 and region 1 is the rest; table 2 is
        // never chosen.
        int region1 = 36;
        int region2 = 576;
        if (GranuleState.getPhase(state) != 2) {
            // level is region0_count, so region 1 starts at the end of band level: level 7 starts
            // it after eight bands.
            region1 = scaleBands[GranuleState.getLevel(state)];
            region2 = scaleBands[GranuleState.getLevel(state) + GranuleState.getLimit(state) + 1];
        }

        // big_values counts pairs; the line < 576 bound stops at 288 pairs.
        int bigValues = GranuleState.getCount(state) * 2;
        int line;
        for (line = 0; line < bigValues && line < 576; line += 2) {
            // decodePair leaves its results in QuadValues's static fields.
            HuffmanTable.decodePair(HuffmanTable.tables[tables[line < region1 ? 0 : line < region2 ? 1 : 2]], null);
            values[line] = QuadValues.xValue;
            values[line + 1] = QuadValues.yValue;
        }

        // Table 32 or 33, chosen by count1table_select.
        HuffmanTable quads = HuffmanTable.tables[32 + GranuleState.getStep(state)];
        for (; line < 576 && BitReservoir.bitsRead < end; line += 4) {
            HuffmanTable.decodePair(quads, null);
            values[line] = QuadValues.vValue;
            values[line + 1] = QuadValues.wValue;
            values[line + 2] = QuadValues.xValue;
            values[line + 3] = QuadValues.yValue;
        }
        // line steps back to the quadruple that overran, so the zero fill covers it.
        if (BitReservoir.bitsRead > end) {
            line -= 4;
        }
        for (; line < 576; line++) {
            values[line] = 0;
        }
    }

    private void requantize(GranuleState state) {
        // gain is global_gain - 210, split into whole and quarter steps: 215 gives 2 * 2^0.25 =
        // 2.378, and 200 gives whole -3 and quarter 2, so 2^0.5 / 8 = 2^-2.5.
        int gain = GranuleState.getGain(state) - 210;
        int whole = gain >> 2;
        float base = QUARTERS[gain & 3] * (whole >= 0 ? (float) (1 << whole) : 1f / (1L << -whole));
        // shift is 1 or 2, so each factor step costs 2^-0.5 or 2^-1.
        int shift = GranuleState.getScale(state) + 1;
        int[] factors = channel.scaleFactors;
        int line = 0;
        if (GranuleState.getPhase(state) != 2 || GranuleState.getBias(state) != 0) {
            // long bands: all of them, or those below line 36 of a mixed block
            int end = GranuleState.getPhase(state) == 2 ? 36 : 576;
            // line stops at the first band end at or past end; for a mixed block that value, not
            // 0, selects first = 3 below.
            for (int band = 0; line < end; band++) {
                float scale = base * gainTable[shift * (factors[band] + preflag * PRETAB[band])];
                for (; line < scaleBands[band]; line++) {
                    lines[line] = scale * power(values[line]);
                }
            }
        }
        if (GranuleState.getPhase(state) == 2) {
            int[] subblockGain = GranuleState.getCoefficients(state);
            // a mixed block's short bands start at band 3, their scalefactors after six long ones
            int first = line == 0 ? 0 : 3;
            for (int band = first; band < 13; band++) {
                int width = SHORT_BANDS[band + 1] - SHORT_BANDS[band];
                for (int w = 0; w < 3; w++) {
                    // The index 4 * subblock_gain reads 2^(-2 * subblock_gain). Each window's run
                    // of width lines is contiguous here, band after band, and the reorder in
                    // decodeGranule interleaves them.
                    float scale = base * gainTable[4 * subblockGain[w] + shift * factors[3 * band + w - first]];
                    for (int i = 0; i < width; i++, line++) {
                        lines[line] = scale * power(values[line]);
                    }
                }
            }
        }
    }

    private static float power(int value) {
        return value < 0 ? -curveTable[-value] : curveTable[value];
    }

    /**
     * Butterflies across each subband edge: none in a short block, only the first edge in a mixed
     * one.
     */
    private void antialias(int type, boolean mixed) {
        // 31 edges lie between 32 subbands of 18 lines, and each edge mixes the 8 lines on either
        // side.
        int edges = type != 2 ? 31 : mixed ? 1 : 0;
        for (int sb = 1; sb <= edges; sb++) {
            int edge = sb * 18;
            for (int i = 0; i < 8; i++) {
                float upper = lines[edge - 1 - i];
                float lower = lines[edge + i];
                lines[edge - 1 - i] = upper * ALIAS_CS[i] - lower * ALIAS_CA[i];
                lines[edge + i] = lower * ALIAS_CS[i] + upper * ALIAS_CA[i];
            }
        }
    }

    /**
     * IMDCT and window for each subband, overlap-add with its last granule, and frequency
     * inversion, into 18 time slots of 32 subband samples.
     */
    private void transform(int type, boolean mixed) {
        float[] overlap = channel.overlap;
        for (int sb = 0; sb < 32; sb++) {
            int block = mixed && sb < 2 ? 0 : type;
            int base = sb * 18;
            if (block == 2) {
                // Cleared because the short windows add into it.
                for (int i = 0; i < 36; i++) {
                    output[i] = 0;
                }
                for (int w = 0; w < 3; w++) {
                    for (int i = 0; i < 12; i++) {
                        float sum = 0;
                        for (int k = 0; k < 6; k++) {
                            // After the reorder, window w's six lines sit at every third line of
                            // the subband.
                            sum += COS_SHORT[i][k] * lines[base + 3 * k + w];
                        }
                        // Window w lands at 6 + 6w, so the three windows overlap by 6 within
                        // outputs 6 to 29, and outputs 0 to 5 and 30 to 35 stay 0.
                        output[6 + 6 * w + i] += sum * subbandTable[2][i];
                    }
                }
            } else {
                for (int i = 0; i < 36; i++) {
                    float sum = 0;
                    for (int k = 0; k < 18; k++) {
                        sum += COS_LONG[i][k] * lines[base + k];
                    }
                    output[i] = sum * subbandTable[block][i];
                }
            }
            for (int t = 0; t < 18; t++) {
                // Adds the saved second half of the last granule and keeps this one's second half
                // for the next call.
                float sample = output[t] + overlap[base + t];
                overlap[base + t] = output[18 + t];
                // Odd time slots of odd subbands are negated: sb 3 at t 5 flips, sb 3 at t 4 does
                // not.
                slots[t][sb] = (sb & t & 1) != 0 ? -sample : sample;
            }
        }
    }
}
