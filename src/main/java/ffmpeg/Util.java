/*
 * Holds a bounded queue of up to eight raw pixel buffers, plus one method that puts, polls or
 * clears it depending on a type code.
 */
package ffmpeg;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class Util {
    public static BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(8);

    public static void clearBitmap() {
        queue.clear();
    }

    /**
     * Type 0 blocks until there is room and adds data, type 1 waits up to two seconds and returns
     * the head or null, and type 2 empties the queue. Any other type does nothing, and only type 1
     * can return non-null.
     */
    public static byte[] setOrgetPixel(final int type, byte[] data) {
        switch (type) {
            case 0:
                try {
                    queue.put(data);
                    Log.i("BlockQueue.size", queue.size()+"");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                byte[] bytes = null;
                try {
                    bytes = queue.poll(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return bytes;

            case 2:
                if (!queue.isEmpty()) {
                    queue.clear();

                }
                break;
        }
        return null;
    }
}
