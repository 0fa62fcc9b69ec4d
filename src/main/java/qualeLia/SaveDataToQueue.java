/*
 * One-shot Runnable that puts a single StreamData into a blocking queue while holding
 * SocketUtil.streamFrameLock, the same lock that ReadDataFromQueue holds while decoding. A null
 * frame is skipped.
 */
package qualeLia;

import android.util.Log;

import java.util.concurrent.BlockingQueue;

import socket.SocketUtil;

/**
 * 保存数据到队列
 */
public class SaveDataToQueue implements Runnable{
    private BlockingQueue<StreamData> queue;
    private StreamData data;

    public SaveDataToQueue(BlockingQueue<StreamData> queue, StreamData data) {
        this.queue = queue;
        this.data = data;
    }

    @Override
    public void run() {
        synchronized (SocketUtil.streamFrameLock){
            try {//存储数据到队列中
                if(null!=data){
                    // put waits for space if the queue is bounded; if it is interrupted, the frame
                    // is dropped and only the stack trace is printed.
                    queue.put(data);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d("解码流程->1", "写入队列");
    }
}
