/*
 * Video consumer thread for one stream. processData enqueues frames that the inherited
 * ProcessDataThread loop reads from the same queue, and stopRead sets the inherited stop flag and
 * interrupts.
 */
package qualeLia;

import draneLia.BasicMessageChannelHelper;

import ffmpeg.StreamDecoder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The video frame consumer of one stream: frames handed to processData are decoded on this
 * thread by ProcessDataThread.
 */
public class StreamFrameThread extends ProcessDataThread {
    private final BlockingQueue<StreamData> frames;

    public StreamFrameThread() {
        this(new LinkedBlockingQueue<>());
    }

    /**
     * The one queue is passed to the superclass and kept here, so producer and consumer share it.
     */
    private StreamFrameThread(BlockingQueue<StreamData> frames) {
        super(frames);
        this.frames = frames;
        setName("StreamFrameThread");
    }

    public void setDecoder(StreamDecoder decoder, BasicMessageChannelHelper helper, int[] picInfo) {
        setInitData(decoder, helper, picInfo);
    }

    public void processData(StreamData data) {
        // The queue is unbounded, so add never blocks and never rejects.
        frames.add(data);
    }

    public void startRead() {
        // A Thread starts only once, so a second startRead throws IllegalThreadStateException.
        start();
    }

    public void stopRead() {
        stop = true;
        interrupt();
    }
}
