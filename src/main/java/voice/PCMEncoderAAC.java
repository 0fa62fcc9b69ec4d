/*
 * encodeData splits a PCM chunk across encoder input buffers, giving each a timestamp derived from
 * its byte count. After each attempt it calls drain, which collects ready output without waiting.
 * Each frame gets a 7-byte header from addAdtsHeader and goes to the listener on the calling
 * thread.
 */
package voice;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes 16-bit PCM into AAC-LC through MediaCodec and hands each frame, with its ADTS header,
 * to the listener.
 */
public class PCMEncoderAAC {
    /**
     * 10 ms is the wait for a free input buffer.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * ADTS sampling-frequency table: a rate's index is its 4-bit code, so 44100 is 4.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    public interface EncoderListener {
        void encodeAAC(byte[] aac);
    }

    private final int sampleRate;
    private final int channels;
    private final EncoderListener listener;
    private MediaCodec encoder;
    /**
     * Running timestamp in microseconds, advanced by each queued chunk.
     */
    private long presentationTimeUs;

    public PCMEncoderAAC(int sampleRate, int channels, int bitRate, EncoderListener listener) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.listener = listener;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            e.printStackTrace();
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    public void encodeData(byte[] pcm) {
        // offset moves only when an input buffer was obtained. Draining after every attempt frees
        // buffers so later input can be queued.
        for (int offset = 0; offset < pcm.length; ) {
            int inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer input = encoder.getInputBuffer(inputIndex);
                input.clear();
                // A PCM chunk larger than one input buffer is spread over several.
                int size = Math.min(input.remaining(), pcm.length - offset);
                input.put(pcm, offset, size);
                encoder.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0);
                // This assumes 2 bytes per sample. For example, 4096 bytes at 2 channels and 44100
                // Hz adds 1000000*4096/176400 = 23219 µs.
                presentationTimeUs += 1000000L * size / (2L * channels * sampleRate);
                offset += size;
            }
            drain();
        }
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outputIndex;
        // Timeout 0 means drain never waits and returns once no output is ready.
        while ((outputIndex = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outputIndex < 0) {
                continue;
            }
            // Codec-config buffers are not sent, because the ADTS header already carries profile,
            // rate and channels.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                // The frame is 7 header bytes with no CRC, then the payload.
                byte[] frame = new byte[info.size + 7];
                addAdtsHeader(frame);
                ByteBuffer output = encoder.getOutputBuffer(outputIndex);
                output.position(info.offset);
                output.get(frame, 7, info.size);
                listener.encodeAAC(frame);
            }
            // Every dequeued buffer is released, including skipped config buffers.
            encoder.releaseOutputBuffer(outputIndex, false);
        }
    }

    private void addAdtsHeader(byte[] frame) {
        int profile = 2; // AAC LC
        // Index 4 (44100) is used when sampleRate is not in the table.
        int frequencyIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                frequencyIndex = i;
            }
        }
        // The ADTS frame length includes the 7 header bytes.
        int length = frame.length;
        frame[0] = (byte) 0xFF;
        // 0xF1 finishes the sync word and sets MPEG-4, layer 0 and no CRC.
        frame[1] = (byte) 0xF1;
        // profile-1 gives object type 1 for LC, followed by the 4-bit frequency index and the top
        // bit of the 3-bit channel count.
        frame[2] = (byte) (((profile - 1) << 6) + (frequencyIndex << 2) + (channels >> 2));
        // The 13-bit length spans bytes 3 to 5. For 300 (37*8+4), byte 3 gets 0, byte 4 gets 37,
        // and byte 5 gets 4<<5 plus 0x1F.
        frame[3] = (byte) (((channels & 3) << 6) + (length >> 11));
        frame[4] = (byte) ((length & 0x7FF) >> 3);
        // 0x1F here and 0xFC below set buffer fullness to 0x7FF and mark one raw data block.
        frame[5] = (byte) (((length & 7) << 5) + 0x1F);
        frame[6] = (byte) 0xFC;
    }
}
