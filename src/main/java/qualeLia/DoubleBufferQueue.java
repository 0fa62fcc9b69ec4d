/*
 * Two-list buffer: add appends to whichever list direction points at, and poll drains the other
 * list first. When that other list is empty, poll flips direction under the lock that add uses, so
 * later writes go to the drained list. It then takes from the list that was being written to. Each
 * list gives up its elements oldest first, and poll returns null when both lists are empty.
 */
package qualeLia;

import java.util.LinkedList;
import java.util.List;

public class DoubleBufferQueue {
    /**
     * true means add writes to queue1 and poll reads queue2 first; false is the mirror image.
     * volatile lets add see a flip made by poll.
     */
    private volatile boolean direction = true;//true向1写入
    private List<StreamData> queue1 = new LinkedList<>();
    private List<StreamData> queue2 = new LinkedList<>();
    /**
     * add and the flip both hold readLock, so once the flip is done no later add writes to the
     * list being drained. writeLock lets only one poll run at a time.
     */
    private Object readLock = new Object();//保护写入与队列切换
    private Object writeLock = new Object();//串行化读取

    public void add(StreamData data) {
        synchronized(readLock) {//写入当前写入队列
            if (direction) {//1号队列
                queue1.add(data);
            } else {
                queue2.add(data);
            }
        }
    }

    public StreamData poll() {
        synchronized(writeLock) {
            if (direction) {
                return unqueue(queue2, queue1);//从2号队列读取
            } else {
                return unqueue(queue1, queue2);//从1号队列读取
            }
        }
    }

    /**
     *
     * @param queue  优先读取的非写入队列
     * @param currQueue 当前写入队列
     */
    private StreamData unqueue(List<StreamData> queue, List<StreamData> currQueue) {
        if (queue.isEmpty()) {//非写入队列为空，改从写入队列读取
            synchronized (readLock) {
                if(! currQueue.isEmpty()) {//当前写入队列不为空，写入线程切换到另一个队列上写入
                    direction = !direction;
                } else {//两个队列都为空
                    return null;
                }
            }
            return currQueue.remove(0);
        } else {//先从非写入队列读取数据
            return queue.remove(0);
        }
    }
}
