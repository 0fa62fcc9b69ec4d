/*
 * Decodes one AVC input into a bitmap with a fresh MediaCodec decoder on each call. The whole
 * input is queued as a single end-of-stream buffer, and output is then polled until a non-empty
 * frame appears or a poll times out. That frame is copied and handed to ImageUtil.nv21ToBitmap as
 * NV21.
 */
package DalvoRix;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes one H.264 frame (with its SPS and PPS) into a bitmap through MediaCodec.
 */
public class H264Reader {
    /**
     * 100000 microseconds is 100 ms, the wait for each input or output buffer poll.
     */
    private static final long TIMEOUT_US = 100000;

    public static Bitmap decode(byte[] data, int length, int width, int height) throws IOException {
        MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        try {
            codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), null, null, 0);
            codec.start();
            int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
            // With no free input buffer after 100 ms the call returns null, and the finally block
            // still releases the codec.
            if (inputIndex < 0) {
                return null;
            }
            // The input buffer must hold length bytes, and data must have at least that many.
            codec.getInputBuffer(inputIndex).put(data, 0, length);
            // The end-of-stream flag tells the decoder no more input follows, so it emits the
            // frame without waiting for more data.
            codec.queueInputBuffer(inputIndex, 0, length, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputIndex;
            // The loop ends when a poll waits 100 ms with no output, and the method then returns
            // null.
            while ((outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Negative indices such as format changes, and empty buffers such as the bare
                // end-of-stream marker, are skipped.
                if (outputIndex < 0 || info.size == 0) {
                    continue;
                }
                ByteBuffer output = codec.getOutputBuffer(outputIndex);
                byte[] yuv = new byte[info.size];
                output.position(info.offset);
                output.get(yuv);
                // The buffer can be released before conversion because yuv is a separate copy.
                codec.releaseOutputBuffer(outputIndex, false);
                return ImageUtil.nv21ToBitmap(yuv, width, height);
            }
            return null;
        } finally {
            // This runs on every return and on exceptions.
            codec.release();
        }
    }
}
