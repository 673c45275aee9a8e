/*
 * mp3デコード用の内部データ管理クラス
 */
final class GranuleState {

    /**
     * Every field starts at 0 and is reached only through the static accessors below, each of
     * which takes the instance as its first argument.
     */
    private int count = 0;
    private int index = 0;
    private int sum = 0;
    private int gain = 0;
    private int offset = 0;
    private int level = 0;
    private int length = 0;
    private int step = 0;
    private int phase = 0;
    /**
     * Both arrays are final and fixed at length 3, so the getters hand out the same live arrays
     * and callers change them in place.
     */
    private final int[] history = new int[3];
    private final int[] coefficients = new int[3];
    private int prevValue = 0;
    private int limit = 0;
    private int mark = 0;
    private int scale = 0;
    private int bias = 0;

    /**
     * Only the ChannelContext constructor calls this one.
     */
    private GranuleState() {
        // 明示的な初期化処理はなし
    }

    /**
     * The context argument is neither stored nor read.
     */
    GranuleState(ChannelContext context) {
        this();
    }

    static int getCount(GranuleState state) {
        return state.count;
    }

    /**
     * Each setter stores the value and returns it unchanged, so a call can sit inside a larger
     * expression, as in setCount(s, n) + 1.
     */
    static int setCount(GranuleState state, int value) {
        state.count = value;
        return value;
    }

    /**
     * Returns value as given; the state argument is ignored.
     */
    static int identity(GranuleState state, int value) {
        return value;
    }

    static int setSum(GranuleState state, int value) {
        state.sum = value;
        return value;
    }

    static int setGain(GranuleState state, int value) {
        state.gain = value;
        return value;
    }

    static int setOffset(GranuleState state, int value) {
        state.offset = value;
        return value;
    }

    static int setLevel(GranuleState state, int value) {
        state.level = value;
        return value;
    }

    static int setLength(GranuleState state, int value) {
        state.length = value;
        return value;
    }

    static int getLength(GranuleState state) {
        return state.length;
    }

    static int setStep(GranuleState state, int value) {
        state.step = value;
        return value;
    }

    static int setPhase(GranuleState state, int value) {
        state.phase = value;
        return value;
    }

    /**
     * Returns the array itself rather than a copy.
     */
    static int[] getHistory(GranuleState state) {
        return state.history;
    }

    static int[] getCoefficients(GranuleState state) {
        return state.coefficients;
    }

    static int getStep(GranuleState state) {
        return state.step;
    }

    static int getLevel(GranuleState state) {
        return state.level;
    }

    static int setPrevValue(GranuleState state, int value) {
        state.prevValue = value;
        return value;
    }

    static int setLimit(GranuleState state, int value) {
        state.limit = value;
        return value;
    }

    static int getPrevValue(GranuleState state) {
        return state.prevValue;
    }

    static int getPhase(GranuleState state) {
        return state.phase;
    }

    static int getLimit(GranuleState state) {
        return state.limit;
    }

    static int setScale(GranuleState state, int value) {
        state.scale = value;
        return value;
    }

    static int setBias(GranuleState state, int value) {
        state.bias = value;
        return value;
    }

    static int setMark(GranuleState state, int value) {
        state.mark = value;
        return value;
    }

    static int getSum(GranuleState state) {
        return state.sum;
    }

    static int getGain(GranuleState state) {
        return state.gain;
    }

    static int getBias(GranuleState state) {
        return state.bias;
    }

    static int getOffset(GranuleState state) {
        return state.offset;
    }

    static int getScale(GranuleState state) {
        return state.scale;
    }

    static int getMark(GranuleState state) {
        return state.mark;
    }

}
