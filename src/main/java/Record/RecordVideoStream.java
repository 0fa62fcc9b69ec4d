/*
 * Writes a video-only stream to one raw .h264 or .h265 file, with no muxing. putRecordData queues
 * every frame while the shared switch is on, and one worker thread appends each frame's bytes to
 * the file. The worker waits on recordLock up to 500 ms per pass and ends after 5 seconds with no
 * frames, when the switch turns off, or when stop interrupts it. putRecordData does not restart an
 * ended worker, so writing resumes only after start is called again.
 */
package Record;

import Utils.MediaFileUtils;

import android.content.Context;
import android.util.Log;

import qualeLia.StreamData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import socket.UserDataSingleton;

public class RecordVideoStream extends BaseRecordStream implements Runnable {

    private static final String TAG = "RecordVideoStream";
    public boolean isH264 = true;
    private final Object recordLock = new Object();

    /**
     * Filled by putRecordData, drained by the worker.
     */
    private ConcurrentLinkedQueue<StreamData> videoFrameQueue = new ConcurrentLinkedQueue<StreamData>();
    File videoFile = null;
    FileOutputStream videoOutStream = null;
    private Thread worker;
    Context context = null;
    /**
     * Idle time in milliseconds: each 500 ms wait adds 500 and each frame resets it, so ten empty
     * waits end the worker.
     */
    private long waitTimeSum;

    public RecordVideoStream(Context cont) {
        context = cont;
    }

    @Override
    public void start() {
        // The file is created once. isH264 must be set before the first start, since it only picks
        // the extension. A stream that stop or the 5 second timeout closed is opened again and
        // appends to the file.
        if (videoFile == null || videoOutStream == null) {
            String fileName = "video.h264";
            if (!isH264) {
                fileName = "video.h265";
            }
            if (videoFile == null)
                videoFile = MediaFileUtils.createFile(context, "视网云世界", fileName);
            try {
                videoOutStream = new FileOutputStream(videoFile.getAbsoluteFile(), true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Only one worker runs; start while it is alive leaves it as it is.
        if (worker == null) {
            waitTimeSum = 0;
            worker = new Thread(this,TAG);
            worker.start();
        }
    }

    /**
     * Frames are queued whatever their type; the notify cuts the worker's current wait short.
     */
    public void putRecordData(StreamData frameData) {
        if(isRecord()) {
            Log.d(TAG, "putRecordData");
            videoFrameQueue.add(frameData);
            synchronized (recordLock) {
                waitTimeSum = 0;
                recordLock.notifyAll();
            }
        }
    }

    @Override
    public void stop() {

        // Pending frames are dropped before the worker is interrupted, so they are not written to
        // the file.
        videoFrameQueue.clear();
        // A local copy, since the worker clears the field itself when it ends.
        Thread running = worker;
        // The interrupt breaks the worker's wait; join waits until it has closed its stream.
        if (null != running) {
            running.interrupt();
            try {
                running.join();

            } catch (InterruptedException e) {
                e.printStackTrace();
                running.interrupt();
            }
            worker = null;
        }
        try {
            if(null != videoOutStream)
                videoOutStream.close();
            // Nulled so that the next start reopens the stream and appends to the same file.
            videoOutStream = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isRecord() {
        return UserDataSingleton.getInstance().recordVideoSwitch;
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void run() {
        StreamData frameData = null;
        // Each pass drains the queue, then waits. A frame is polled and dropped if the stream is
        // null; a write error only ends that pass's drain.
        while (isRecord()) {
            while(!videoFrameQueue.isEmpty())
            {
                frameData = videoFrameQueue.poll();
                if(frameData == null || videoOutStream == null)
                    continue;
                try {
                    Log.d(TAG, "videoOutStream.writeToFile");
                    videoOutStream.write(frameData.stream);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            synchronized (recordLock) {
                try {
                    recordLock.wait(500);
                    waitTimeSum += 500;
                    if (waitTimeSum >= 5000) {
                        // 连续5秒钟没有接收到数据, 结束写入线程
                        Log.d(TAG, "realtime aac decode thread read timeout , so break!");
                        break;
                    }
                } catch (InterruptedException e) {
                    // stop() interrupts the worker to end it.
                    break;
                }
            }
        }
        Log.d(TAG, "realtime record write thread stop!");
        // The stream is closed and nulled here too, so start after a timeout reopens it.
        try {
            if(videoOutStream != null)
                videoOutStream.close();
            videoOutStream = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared last so that start can launch a new worker.
        worker = null;
    }
}
