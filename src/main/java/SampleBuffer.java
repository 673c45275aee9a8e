/**
 * Holds up to 4608 decoded samples and a fill count that clear resets to zero; DecodeThread clears
 * it before each granule and then reads the data and the fill level.
 */
public final class SampleBuffer {
    private static int CAPACITY = 4608;
    private final short[] data;
    private int count;
    private int sampleRate;

    public SampleBuffer(int sampleRate) {
        data = new short[CAPACITY];
        count = 0;
        this.sampleRate = sampleRate;
    }

    public final int getCount() {
    	return count;
    }
    
    public final void setCount(int value) {
    	count = value;
    }

    private int getSampleRate() {
        return sampleRate;
    }

    public final short[] getData() {
        return data;
    }

    /**
     * Returns the same count as getCount.
     */
    public final int getFillLevel() {
        return count;
    }

    public final void clear() {
        count = 0;
    }
}
