/*
 * Consumer thread for video frames. It blocks on a shared queue, and for each StreamData it sends
 * the frame's relative timestamp to the helper and then passes the raw bytes and picInfo to
 * StreamDecoder.DecoderNal. setInitData must be called before the first frame arrives, because
 * processing uses helper and picInfo. An interrupt ends the inner loop, and the queue is cleared
 * once stop is true.
 */
package qualeLia;

import android.util.Log;

import ffmpeg.StreamDecoder;

import draneLia.BasicMessageChannelHelper;

import java.util.concurrent.BlockingQueue;

public class ProcessDataThread extends Thread {
    /**
     * Read by the outer loop; once it is true and the inner loop has ended, run clears the queue
     * and returns.
     */
    public Boolean stop = false;
    private BlockingQueue<StreamData> readQueue;
    private BasicMessageChannelHelper helper;
    private StreamDecoder decoder;
    private int[] picInfo;

    public ProcessDataThread(BlockingQueue<StreamData> queue) {
        readQueue = queue;
    }

    public void setInitData(StreamDecoder decoder, BasicMessageChannelHelper helper, int[] picInfo) {
        this.helper = helper;
        this.decoder = decoder;
        this.picInfo = picInfo;
    }

    @Override
    public void run() {
        while (!stop) {
            Log.d("开始解码数据的情况", "读取队列循环");
            while (!isInterrupted()) {
                try {
                    // take blocks until a frame is queued or the thread is interrupted.
                    StreamData data = readQueue.take();
                    if (data != null) {
                        Log.d("开始解码数据的情况", "读取队列-有值");
                        StreamData decodeC = decodeData(data);
                        processDecodedData(decodeC);
                    } else {
                        Log.d("开始解码数据的情况", "读取队列-无值");
                    }
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again, because throwing InterruptedException cleared
                    // it; isInterrupted therefore stays true after the break.
                    interrupt();
                    e.printStackTrace();
                    break;
                }
            }
        }
        if (stop) {
            if (!readQueue.isEmpty()) {
                readQueue.clear();
            }
        }
    }

    private void processDecodedData(StreamData data) {

        // For each frame the timestamp goes out first, then the whole stream array is handed to
        // DecoderNal along with its length.
        helper.streamTimeToFlutter(data.data.llRelativeTimeTick);
        Log.d("开始解码数据的情况", "读取队列" + data.stream.length);
        StreamDecoder.DecoderNal(data.stream, helper, data.stream.length, picInfo);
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

    /**
     * Pass-through: the queued object itself is returned, so processDecodedData works on it
     * directly.
     */
    private StreamData decodeData(StreamData oriStream) {
        return oriStream;
    }

}
