/*
 * Drives a MediaCodec decoder that is fed one H.264 chunk per decodeUpdate call and drains
 * whatever output is ready at that moment. setupDecoder creates, configures and starts the codec,
 * while create only creates one. decodeUpdate chooses the API-21 or the older buffer path. Both
 * paths queue the input, drain the ready outputs, copy and log each picture through imageListener
 * when isPrintImage is set, and release the codec on any Throwable. After such a release mCodec is
 * null, so setupDecoder has to run again before more input.
 */
package DalvoRix;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H264解码方式
 */

public class H264Decode {
    private static final String TAG = "H264Decode";
    public  MediaCodec mCodec;
    private int mFrameIndex = 0;
    /**
     * When false, output buffers are released without being copied or logged.
     */
    public boolean isPrintImage = true;

    /**
     * Set by each decodeUpdate and read by setupDecoder as the maximum input size, so it is 0
     * unless a decodeUpdate ran first.
     */
    private   int bufferLength  = 0;

    /**
     * Only creates the codec; it is neither configured nor started, and setupDecoder replaces it
     * with its own instance.
     */
    public   void create( ){
        try {
            mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two threads cannot interleave frame-index updates or buffer handling on
     * the shared codec through this entry point.
     */
    public synchronized void decodeUpdate(byte[] bytes, int bufferLength, H264ImageChangeListener imgListener) {
        this.bufferLength =bufferLength;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            offerDecoderApi21( bytes, bufferLength,  imgListener);
        } else {
            offerDecoder(bytes, bufferLength,  imgListener);
        }
    }

    /**
     * Returns false if creating or configuring throws; isPrintImage only decides whether decoded
     * pictures are logged.
     */
    public boolean setupDecoder(String mime, int width, int height) {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, width,height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 1);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        // Sets the largest input chunk the codec should expect, taken from the last length passed
        // to decodeUpdate.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,  bufferLength);
        try {
            mCodec = MediaCodec.createDecoderByType(mime);
            mCodec.configure(mediaFormat, null, null, 0);
            mCodec.start();
        } catch (Exception e ) {
            Log.e("CameraView", " MediaCodec == "+e.getMessage());
            return false;
        }
        return true;
    }

    H264ImageChangeListener listener;

    private int offerDecoder(byte[] input, int length, H264ImageChangeListener imgListener) {
        listener = imgListener;
        try {
            // Before API 21 input buffers are reached through this array by index.
            ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
            int inputBufferIndex = mCodec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                // The long literal keeps the product from overflowing int; at the fixed 30 fps,
                // frame 2 gives 2000000 / 30 = 66666 microseconds.
                long presentationTimeUs = 1000000L * (mFrameIndex++) / 30;
                inputBuffer.clear();
                if (inputBuffer.remaining() <= inputBuffer.remaining()) {
                    inputBuffer.put(input, 0, length);
                }
                mCodec.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs, 0);
            }

            MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
            // A timeout of 0 returns at once, so frames still being decoded are drained by a later
            // call.
            int outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 0);
            // Logs the raw index, including negative status codes.
            Log.d("outputBufferIndex", Integer.toString(outputBufferIndex));
            while (outputBufferIndex >= 0) {
                if (isPrintImage){
                    imageListener( outputBufferIndex, mInfo, imgListener);
                }
                // Returns the buffer to the codec so it can keep producing output.
                mCodec.releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 0);
            }
            return 0;
        } catch (Throwable t) {
            Log.e("H264Decode", "offerDecoder == " + t.getMessage() + t.toString());
            // Any failure releases the codec, and this method returns -1 instead of throwing.
            release();
            return -1;
        }
    }

    private int offerDecoderApi21(byte[] input, int length, H264ImageChangeListener imgListener) {
        listener = imgListener;
        try {
            int inputBufferIndex = mCodec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                // getInputBuffer returns a cleared buffer, which is why this path does not call
                // clear() first.
                ByteBuffer inputBuffer = mCodec.getInputBuffer(inputBufferIndex);
                // Same 30 fps timestamp as the older path, built from the same shared frame
                // counter.
                long presentationTimeUs = (1000000L * (mFrameIndex++)) / 30;
                inputBuffer.put(input, 0, length);
                mCodec.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs, 0);
            }

            MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 0);

            Log.d("outputBufferIndex", Integer.toString(outputBufferIndex));
            while (outputBufferIndex >= 0) {
                if (isPrintImage) {
                    imageListener( outputBufferIndex, mInfo, imgListener);
                }
                mCodec.releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 0);
            }
            return 0;
        } catch (Throwable t) {
            Log.e("H264Decode", "offerDecoderApi21 == " + t.toString() + t.getMessage());
            release();
            return -1;
        }
    }


    /**
     * Copies the decoded bytes, reads them as NV21 at the decoder's output size, round-trips
     * through JPEG at quality 100 and logs the bitmap.
     */
    private void imageListener(int outputBufferIndex, MediaCodec.BufferInfo mInfo, H264ImageChangeListener imgListener) {
        Log.d("imageListener", "解析");
        // Chooses the per-index getter on API 21 and above, and the buffer array below it.
        ByteBuffer yuvBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? mCodec.getOutputBuffer(outputBufferIndex) : mCodec.getOutputBuffers()[outputBufferIndex];
        // Position and limit narrow the buffer to the valid bytes, from offset up to offset +
        // size.
        yuvBuffer.position(mInfo.offset);
        yuvBuffer.limit(mInfo.offset + mInfo.size);
        byte[] bytes = new byte[yuvBuffer.remaining()];
        yuvBuffer.get(bytes);

        // The width and height come from the codec's current output format, not from the values
        // given to setupDecoder.
        MediaFormat format = mCodec.getOutputFormat();
        Bitmap bitmap = ImageUtil.nv21ToBitmap(bytes, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));

        if (bitmap != null) {
            Log.d("imageListener",ImageUtil.convert(bitmap));
        }
    }

    /**
     * The null check makes repeated calls harmless; afterwards mCodec is null until setupDecoder
     * runs again.
     */
    public void release() {
        if (mCodec != null) {
            mCodec.release();
            mCodec = null;
        }
    }
}
