/*
 * Wraps an InputStream with a 512-byte pushback area. unread stores four bytes in front of
 * whatever is already buffered, and read hands out buffered bytes before reading from the stream.
 * The owner and size constructor arguments are not kept.
 */
import java.io.IOException;
import java.io.InputStream;

/*
 * PushbackInputStreamの簡易版
 */
final class PushbackInputBuffer {

    private byte[] buffer;
    private int bufferPos;
    private int savePos;
    private int outPos;
    private int pushedCount;
    private long position;
    private InputStream input;
    private FrameReader owner;

    public PushbackInputBuffer(FrameReader owner, InputStream input, int size) {
        this.input = input;
        //バッファ512固定
        buffer = new byte[512];
        // bufferPos equal to the length means the area is empty; pending bytes are
        // buffer[bufferPos] through the last element.
        bufferPos = buffer.length;
    }

    /**
     * Returns the buffered count plus what the stream delivered. It returns -1 only when nothing
     * was buffered and the stream is at its end; the stream may deliver fewer bytes than asked.
     */
    public final int read(byte[] output, int offset, int count) throws IOException {
        //バッファに残っているバイト数
        pushedCount = buffer.length - bufferPos;
        if (pushedCount > 0) {
            //要求数を超える分は切り詰める
            if (count < pushedCount) {
                pushedCount = count;
            }
            //3バイトの場合はまとめて転送
            if (pushedCount == 3) {
                savePos = bufferPos;
                outPos = offset;
                output[outPos++] = buffer[savePos++];
                output[outPos++] = buffer[savePos++];
                output[outPos] = buffer[savePos];
            } else {
                //それ以外もpushedCountバイトを転送
                System.arraycopy(buffer, bufferPos, output, offset, pushedCount);
            }
            bufferPos += pushedCount;
            offset += pushedCount;
            count -= pushedCount;
        }
        if (count > 0) {
            //ストリームからの読み込み
            int len;
            if ((len = input.read(output, offset, count)) == -1) {
                //バッファから転送済みならそのバイト数を返す
                if (pushedCount == 0) {
                    return -1;
                }
                return pushedCount;
            }
            return len + pushedCount;
        }
        return pushedCount;
    }

    //読み込みバッファへの追加
    public final void unread(byte[] input, int size) {
        // Always copies input[0] through input[3] whatever size is, and needs at least four free
        // bytes before bufferPos. The newest block is read first, with its four bytes kept in
        // order.
        savePos = bufferPos -= 4;
        buffer[savePos++] = input[0];
        buffer[savePos++] = input[1];
        buffer[savePos++] = input[2];
        buffer[savePos] = input[3];
    }

    /**
     * A second call returns at once because input is already null.
     */
    public final synchronized void close() throws IOException {
        if (input == null) {
            return;
        }
        input.close();
        input = null;
        buffer = null;
    }

}
