/*
 * Passes scaled frames from the compress thread to a drawing view through one shared bounded
 * queue, where producers block when it is full and consumers block when it is empty.
 */
package ffmpeg;

import android.graphics.Bitmap;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class BitmapSaveList {

    public static CopyOnWriteArrayList<Bitmap> bitmapList = new CopyOnWriteArrayList<>();
    /**
     * Capacity four means a fifth push waits until a frame is pulled.
     */
    public static BlockingQueue<Bitmap> queue = new ArrayBlockingQueue<>(4);

    public synchronized static void clearBitmap() {
        if (!queue.isEmpty()) {
            queue.clear();
        }

    }

    public static void pushBitmap(Bitmap bitmap) {
        try {
            queue.put(bitmap);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null if the waiting thread is interrupted, so a caller can receive null.
     */
    public static Bitmap pullBitmap() {
        Bitmap bitmap = null;
        try {
            bitmap = queue.take();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return bitmap;
    }



}
