/*
 * Runnable that loops over a shared queue of video frames. For each frame, while holding
 * SocketUtil.streamFrameLock, it sends the relative timestamp to the helper and decodes the bytes
 * with StreamDecoder.DecoderNal. A static volatile flag, set by startRead and stopRead, controls
 * every instance at once. Once the flag is set, the loop exits and the queue is cleared.
 */
package qualeLia;

import android.util.Log;

import ffmpeg.StreamDecoder;

import draneLia.BasicMessageChannelHelper;

import java.util.concurrent.BlockingQueue;

import socket.SocketUtil;

/**
 * 从队列中读取数据
 */
public class ReadDataFromQueue implements Runnable {
    private StreamDecoder decoder;
    private BlockingQueue<StreamData> queue;
    /**
     * Static, so stopRead ends the loop of every instance. volatile, so the loop sees another
     * thread's write on its next pass. It starts out false, so run works without calling
     * startRead.
     */
    private static volatile boolean isReadStop;
    private BasicMessageChannelHelper helper;
    private int[] picInfo;


    public static void startRead() {
        isReadStop = false;
    }

    public static void stopRead() {
        isReadStop = true;
    }

    public ReadDataFromQueue(BlockingQueue<StreamData> queue, StreamDecoder decoder, BasicMessageChannelHelper helper, final int[] picInfo) {
        this.queue = queue;
        this.decoder = decoder;
        this.picInfo = picInfo;
        this.helper = helper;
    }

    @Override
    public void run() {
        while (true) {
            if (isReadStop) {
                break;
            }
            // Checking for emptiness first keeps take from waiting, so isReadStop is checked again
            // on every pass; while the queue is empty the loop spins without waiting.
            if (!queue.isEmpty()) {//队列不为空
                try {
                    StreamData data = queue.take();
                    // SaveDataToQueue holds this same lock around put, so a frame is never stored
                    // while another frame is being decoded.
                    synchronized (SocketUtil.streamFrameLock) {
                        Log.d("解码流程->2", "读取队列");
                        helper.streamTimeToFlutter(data.data.llRelativeTimeTick);
                        Log.d("开始解码数据的情况","读取队列"+data.stream.length);

                        StreamDecoder.DecoderNal(data.stream, helper, data.stream.length, picInfo);
                    }
                } catch (InterruptedException e) {
                    // An interrupt during take is only printed; the loop keeps running and stops
                    // only through stopRead.
                    e.printStackTrace();
                }
            }
        }
        if (isReadStop){
            if(!queue.isEmpty()){
                queue.clear();
            }
        }
    }
}
