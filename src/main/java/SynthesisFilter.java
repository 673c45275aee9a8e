/**
 * Polyphase synthesis filterbank: each time slot of 32 subband samples becomes 32 PCM samples.
 */
final class SynthesisFilter {
    /**
     * N[i][k] = cos((16 + i)(2k + 1)pi / 64).
     */
    private static final float[][] MATRIX = new float[64][32];
    private final float scale;
    /**
     * The standard's 512-coefficient window D.
     */
    private final float[] window;
    /**
     * V as a ring of 1024 values; V[x] is at (offset + x) & 1023.
     */
    private final float[] values = new float[1024];
    private int offset = 0;

    static {
        for (int i = 0; i < 64; i++) {
            for (int k = 0; k < 32; k++) {
                MATRIX[i][k] = (float) Math.cos((16 + i) * (2 * k + 1) * Math.PI / 64);
            }
        }
    }

    SynthesisFilter(float scale, float[] window) {
        this.scale = scale;
        this.window = window;
    }

    /**
     * Appends 32 samples, scaled and clipped to 16 bits, to the buffer.
     */
    final void synthesize(float[] subbands, SampleBuffer buffer) {
        offset = offset - 64 & 1023;
        for (int i = 0; i < 64; i++) {
            float sum = 0;
            for (int k = 0; k < 32; k++) {
                sum += MATRIX[i][k] * subbands[k];
            }
            values[offset + i & 1023] = sum;
        }

        short[] data = buffer.getData();
        int count = buffer.getCount();
        for (int j = 0; j < 32; j++) {
            float sum = 0;
            for (int i = 0; i < 8; i++) {
                sum += values[offset + 128 * i + j & 1023] * window[64 * i + j];
                sum += values[offset + 128 * i + 96 + j & 1023] * window[64 * i + 32 + j];
            }
            sum *= scale;
            data[count + j] = sum > 32767 ? 32767 : sum < -32768 ? -32768 : (short) sum;
        }
        buffer.setCount(count + 32);
    }
}
