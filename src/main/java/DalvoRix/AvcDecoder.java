/*
 * Buffers H.264 (AVC) frames from a producer in a bounded queue and decodes them on a background
 * thread with MediaCodec, logging the string ImageUtil.convert makes from each decoded bitmap.
 * createDecoder must run before startDecoderThread, because the worker uses mediaCodec from its
 * first frame on. putData may be called from the producer's thread while the worker polls the same
 * queue. stopDecoderThread only clears the volatile flag; the worker finishes its current pass,
 * then stops and releases the codec itself.
 */
package DalvoRix;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * @Description 解码视频
 */

public class AvcDecoder {

    private static final String TYPE_AVC = "video/avc";

    private static final String TAG = "Decoder";

    /**
     * When the queue holds this many frames, putData drops the oldest before adding, so the newest
     * frames are the ones kept.
     */
    private static final int MAX_QUEUE_SIZE = 1000;

    //解码器
    private MediaCodec mediaCodec;

    //用于存储数据的队列
    private ArrayBlockingQueue queue = new ArrayBlockingQueue(MAX_QUEUE_SIZE);

    //判断是否在运行
    private volatile boolean isRunning = false;
    //分辨率
    private int width = 640;
    private int height = 480;
    //帧率
    private int framerate = 24;
    private int mFrameIndex = 0;
    //码率
    private int bitrate = (int) (width * height * 1.5 * framerate * 8);

    //创建解码器
    public void createDecoder() {
        // The I-frame interval of 10 is in seconds, per MediaFormat.KEY_I_FRAME_INTERVAL.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(TYPE_AVC, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        try {
            mediaCodec = MediaCodec.createDecoderByType(TYPE_AVC);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //配置并启动解码器
        mediaCodec.configure(mediaFormat, null, null, 0);
        // No Surface was passed to configure, so decoded frames arrive in ByteBuffers that the
        // worker can copy pixels from.
        mediaCodec.start();
    }

    //把数据存入队列
    public void putData(byte[] buff) {
        // Dropping the head frees a slot, so the add below does not throw for a full queue.
        if (queue.size() >= MAX_QUEUE_SIZE) {
            queue.poll();
        }
        // Cloning lets the caller reuse its array right after this returns without changing queued
        // data.
        queue.add(buff.clone());
    }

    //停止解码
    private void stopDecoder() {
        // Called only by the worker after its loop ends, so the codec is not used again after
        // release.
        mediaCodec.stop();
        mediaCodec.release();
    }

    //停止解码线程
    public void stopDecoderThread() {
        // The worker stops and releases the codec once its current pass ends.
        isRunning = false;
    }

    //解码线程
    public void startDecoderThread() {
        // Set before the worker starts, so a stop that comes first is not undone.
        isRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] input;

                while (isRunning) {
                    input = null;
                    // Polling returns null on an empty queue, which sends the pass to the sleep
                    // branch below.
                    if (queue.size() > 0) {
                        input = (byte[]) queue.poll();
                    }

                    //数据不为空，解码
                    if (input != null) {
                        try {
                            // A timeout of 0 means no waiting; if no input buffer is free, this
                            // polled frame is not queued and is lost.
                            int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
                            if (inputBufferIndex >= 0) {
                                ByteBuffer inputBuffer = getInputBuffer(mediaCodec, inputBufferIndex);
                                inputBuffer.clear();
                                inputBuffer.put(input, 0, input.length);
                                mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length,
                                        computePresentationTime(mFrameIndex++), 0);
                            }

                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                            // Drains every output buffer that is ready right now; negative results
                            // such as "try again later" or a format change end the loop.
                            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

                            while (outputBufferIndex >= 0) {
                                // Below API 21 the output buffer is released without being
                                // converted or logged.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    ByteBuffer byteBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                                    // The decoder gives YUV (NV21), which goes through JPEG to become a bitmap.
                                    byte[] yuv = new byte[bufferInfo.size];
                                    byteBuffer.position(bufferInfo.offset);
                                    byteBuffer.get(yuv);
                                    // Uses the fixed width and height fields, not the size the
                                    // decoder reports.
                                    Bitmap bitmap = ImageUtil.nv21ToBitmap(yuv, width, height);
                                    if (bitmap != null) {
                                        Log.d("imageListener",ImageUtil.convert(bitmap));
                                    }
                                }
                                // Each output buffer must go back to the codec, or it runs out of
                                // buffers and stops producing output.
                                mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Waits half a second when there is no queued data, so an idle worker
                            // does not spin.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs once the flag is cleared, after the pass in progress has finished.
                stopDecoder();
            }
        }).start();
    }

    private long computePresentationTime(long frameIndex) {
        // Timestamp in microseconds with integer division; at 24 fps, frame 3 gives 132 + 3000000
        // / 24 = 125132.
        return 132 + frameIndex * 1000000 / framerate;
    }

    /**
     * API 21 added per-index getInputBuffer; older levels index into the array from
     * getInputBuffers.
     */
    private ByteBuffer getInputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(index);
        } else {
            ByteBuffer[] byteBuffers = codec.getInputBuffers();
            return byteBuffers[index];
        }
    }

}
