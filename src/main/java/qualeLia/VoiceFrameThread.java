package qualeLia;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The audio frame consumer of one stream: frames handed to voiceProcessData are decoded and
 * played on this thread by ProcessVoiceThread.
 */
public class VoiceFrameThread extends ProcessVoiceThread {
    private final BlockingQueue<StreamData> frames;

    public VoiceFrameThread() {
        this(new LinkedBlockingQueue<>());
    }

    private VoiceFrameThread(BlockingQueue<StreamData> frames) {
        super(frames);
        this.frames = frames;
        setName("VoiceFrameThread");
    }

    public void voiceProcessData(StreamData data) {
        frames.add(data);
    }

    public void startRead() {
        start();
    }

    public void stopRead() {
        stop = true;
        interrupt();
    }
}
