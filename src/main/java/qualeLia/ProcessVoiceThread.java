/*
 * Consumer thread for audio frames. It blocks on a shared queue, decodes each payload with
 * AACDecoder and plays the PCM through an AudioTrackPlayer. The player and decoder handle are
 * created from the first frame's nFrequency, bChannel, nBitrate and wExtType, and are reused for
 * every later frame. Once stop is true and the loops end, the queue is cleared and the decoder and
 * player are released.
 */
package qualeLia;

import android.media.AudioFormat;

import decoder.AACDecoder;
import decoder.VoiceHandle;

import java.util.concurrent.BlockingQueue;

import voice.AudioTrackPlayer;

public class ProcessVoiceThread extends Thread {
    public Boolean stop = false;
    private BlockingQueue<StreamData> readQueue;
    private AudioTrackPlayer player = null;
    private VoiceHandle decoderChannel = null;

    public ProcessVoiceThread(BlockingQueue<StreamData> queue) {
        readQueue = queue;
    }

    @Override
    public void run() {
        while (!stop) {
            while (!isInterrupted()) {
                try {
                    StreamData data = readQueue.take();
                    if (data != null) {
                        StreamData decodeC = decodeData(data);
                        processDecodedData(decodeC);
                    }
                } catch (InterruptedException e) {
                    // The static interrupted() reads and clears the current thread's flag, which
                    // the exception has already cleared. After the break, the inner loop therefore
                    // resumes taking frames unless stop has been set.
                    interrupted();
                    e.printStackTrace();
                    break;
                    //isStop如果不为true，仍然作为死循环
                }
            }
        }
        if (stop) {
            if (!readQueue.isEmpty()) {
                readQueue.clear();
            }
            // player is created before decoderChannel on the first frame, so a non-null
            // decoderChannel means player is also non-null here.
            if (decoderChannel != null) {
                AACDecoder.close(decoderChannel);
                decoderChannel = null;
                player.release();
            }
            if (Thread.currentThread().isInterrupted()) {
                interrupt();
            }
        }
    }

    private void processDecodedData(StreamData data) {
        int wExtType = data.data.wExtType;
        // The output buffer defaults to 4096 bytes. For wExtType 1 and 2 it is twice the payload
        // length, so a 320-byte frame gets a 640-byte buffer. codecId is passed as is to
        // AACDecoder.create.
        int bufferLen = 4096;
        int bChannel = data.data.bChannel;
        int nFrequency = data.data.nFrequency;
        int nBitrate = data.data.nBitrate;
        int codecId = 0;
        // An unrecognised wExtType leaves codecId at 0.
        switch (wExtType) {
            case 1:
                bufferLen = 2 * data.stream.length;
                codecId = 65543;
                break;
            case 2:
                bufferLen = 2 * data.stream.length;
                codecId = 65542;
                break;
            case 3:
                codecId = 86018;
                break;
            case 4:
                codecId = 69643;
                break;
            default:
                break;
        }
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        // A bChannel of 1 plays mono, and any other count plays stereo.
        int channelConfig = bChannel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // Both objects are built only once, from the first frame; later frames in a different
        // format still use them.
        if (player == null) {
            player = new AudioTrackPlayer(nFrequency, channelConfig, encoding);
            player.init();
        }
        if (decoderChannel == null)
            decoderChannel = AACDecoder.create(codecId, nFrequency, bChannel, nBitrate);

        // A new buffer is made for each frame. decode writes the produced byte count into
        // pcm_size[0], and only that many bytes are played, so nothing plays when it reports zero.
        byte[] pcm = new byte[bufferLen];
        int[] pcm_size = new int[1];
        AACDecoder.decode(decoderChannel, data.stream, 0, data.stream.length, pcm, pcm_size);
        if (pcm_size[0] > 0) {
            if (pcm.length > 0) {
                player.playAudioTrack(pcm, 0, pcm_size[0]);
            }
        }
    }

    /**
     * Drops all waiting frames; it may be called from another thread while run is taking from the
     * same queue.
     */
    public void clearQueue() {
        if (!readQueue.isEmpty()) {
            readQueue.clear();
        }
    }

    private StreamData decodeData(StreamData oriStream) {
        return oriStream;
    }

}
