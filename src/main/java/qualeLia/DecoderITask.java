/*
 * Task that keeps a decoder, a stream thread, one frame's bytes and a shared picture-info array,
 * and logs the wall-clock time when it is created. It implements ITask, so ITaskQueue.add accepts
 * it.
 */
package qualeLia;

import android.util.Log;

import ffmpeg.StreamDecoder;

import java.text.SimpleDateFormat;

import socket.RealStreamThread;

public class DecoderITask implements ITask {
    private byte[] readBytes;
    private StreamDecoder decoder;
    private RealStreamThread thread;
    private int[] picInfo;


    public DecoderITask(StreamDecoder decoder,RealStreamThread thread, byte[] readBytes, final int[] picInfo) {
        // The time is formatted down to milliseconds, so the log shows exactly when each frame
        // reached this point.
        long currentTime = System.currentTimeMillis();
        String second = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(currentTime);
        Log.d("android接受stream时间",second);
        this.readBytes = readBytes;
        // picInfo is kept by reference, so the caller and this task share the same array.
        this.picInfo = picInfo;
        this.thread = thread;
        this.decoder = decoder;
    }

    @Override
    public void run() {
    }
}
