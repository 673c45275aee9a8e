/*
 * Runs decoding on its own thread, which the constructor starts. The downloaded bytes in
 * Mp3Panel.inputData feed FrameReader, and GranuleDecoder fills a SampleBuffer one granule at a
 * time. Each 576-sample granule goes to AdpcmEncoder with the slot index frameCount % 4 and a byte
 * position inside that slot of Mp3Panel.outputBuffers. A slot is counted in Mp3Panel.frameCount
 * when it is full or when the data ends. Decoding pauses while it runs more than two slots ahead
 * of Mp3Panel.playedFrames, and Mp3Panel.decodeDone is set once decoding stops.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class DecodeThread implements Runnable {
    private Mp3Panel panel;
    private SampleBuffer buffer;
    private SynthesisFilter synth;
    private GranuleDecoder decoder;
    private Mp3FrameHeader header;
    private FrameReader reader;
    private int granulePos = 0;
    private short[] samples;
    private AdpcmEncoder encoder = new AdpcmEncoder();

    DecodeThread(Mp3Panel panel) {
        this.panel = panel;
        // The thread starts inside the constructor, so run may begin before the caller gets the
        // object back; run relies only on panel, which is already assigned.
        new Thread(this).start();
    }

    public final void run() {
        InputStream stream = null;
        try {
            try {
                stream = new ByteArrayInputStream(Mp3Panel.inputData);
                this.reader = new FrameReader(stream);
                this.header = reader.getHeader();
                // The first header must match the format named in the message below; its fields
                // are read through Mp3FrameHeader's static getters after getHeader has run.
                if (Mp3FrameHeader.getVersion() == 0 && Mp3FrameHeader.getLayer() == 3 && 
                    Mp3FrameHeader.getSampleRateIndex() == 2 && Mp3FrameHeader.getSampleRate() == 16000 && 
                    Mp3FrameHeader.getChannelMode() == 3) {
                    System.gc();
                    // The reservoir's state is static and shared, so its positions and bit count
                    // are zeroed before each new decode.
                    BitReservoir.bitsRead = 0;
                    BitReservoir.readPos = 0;
                    BitReservoir.writePos = 0;
                    this.buffer = new SampleBuffer(Mp3FrameHeader.getSampleRate());
                    this.synth = new SynthesisFilter(32700.0F, this.panel.windowTable);
                    this.decoder = new GranuleDecoder(this.reader, this.header, this.synth, this.buffer);
                    Mp3Panel.decodeDone = false;
                    Mp3Panel.frameCount = 0;
                    // Position 94 is the first byte after the side-info block that Mp3Panel copies
                    // into the front of every slot.
                    this.granulePos = 94;
                    while (true) {
                        this.buffer.clear();
                        this.decoder.decodeGranule();
                        int frameLength = this.buffer.getFillLevel();
                        if (frameLength > 0) {
                            if (frameLength == 576) {
                                this.samples = this.buffer.getData();
                                this.encoder.encodeSamples(this.samples, Mp3Panel.frameCount % 4, this.granulePos, frameLength);
                                // Each 576-sample granule takes 288 bytes of slot space. Starting
                                // at 94, 339 granules reach 97726 and 340 reach 98014, the first
                                // value at or past 98013, so a slot holds exactly 340 granules.
                                this.granulePos += frameLength / 2;
                                if (this.granulePos >= 97920 + 94 - 1) {
                                    this.granulePos = 94;
                                    Mp3Panel.frameCount++;
                                    this.panel.status = this.panel.status + "o";
                                    this.panel.outputBox.setText(this.panel.status);
                                    
                                    // wait until the player has caught up
                                    while(Mp3Panel.frameCount - Mp3Panel.playedFrames > 2) {
                                        Thread.sleep(10000L);
                                    }
                                }

                                // Clears the reader's word state before the header of the next
                                // granule is read.
                                FrameReader.reset();
                                this.header = this.reader.getHeader();
                                // The format is rechecked after each granule only while fewer than
                                // three slots are done, and not at the end of the data, which reads
                                // as a frame without main data.
                                if (Mp3Panel.frameCount < 3 && Mp3FrameHeader.getMainDataSize() >= 0 && (Mp3FrameHeader.getVersion() != 0 || Mp3FrameHeader.getLayer() != 3 || 
                                    Mp3FrameHeader.getSampleRateIndex() != 2 || Mp3FrameHeader.getSampleRate() != 16000 || 
                                    Mp3FrameHeader.getChannelMode() != 3)) {
                                    this.panel.status = this.panel.status + "\nMustbe\'MPEG2 Layer3 CBR 16kHz\'\n";
                                    this.panel.outputBox.setText(this.panel.status);
                                    return;
                                }
                                continue;
                            } else {
                                // A granule of any other non-zero length is reported and then
                                // handled like the end of the data.
                                this.panel.status = this.panel.status + "lengthFrame!=576:" + frameLength + "\n";
                            }
                        }

                        // A granulePos of 94 means the current slot has received nothing, so it is
                        // not counted.
                        if (this.granulePos != 94) {
                            // mark the unused rest of the slot
                            for (int pos = this.granulePos; pos < 97920 + 94; pos++) {
                                // The -1 fill stops at 98013, just before the auxiliary bytes that
                                // start at 98014.
                                Mp3Panel.outputBuffers[Mp3Panel.frameCount % 4][pos] = -1;
                            }

                            Mp3Panel.frameCount++;
                            this.panel.status = this.panel.status + "o";
                            this.panel.outputBox.setText(this.panel.status);
                        }

                        // decodeDone is also set after an exception.
                        Mp3Panel.decodeDone = true;
                        break;
                    }
                } else {
                    this.panel.status = this.panel.status + "\nMustBe\'MPEG2 Layer3 CBR 16kHz\'\n";
                    this.panel.outputBox.setText(this.panel.status);
                    return;
                }
            } catch (Exception ex) {
                // Failures are shown, and decodeDone lets the player end.
                this.panel.status = this.panel.status + "EncMgr:" + ex.toString() + "\n";
                this.panel.outputBox.setText(this.panel.status);
                Mp3Panel.decodeDone = true;
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception closeError) {
            }

        }

        // Reached only after the loop ends or an exception is caught; the two format returns leave
        // before this line runs.
        this.panel.status = this.panel.status + "<<<";
    }  
 
}
