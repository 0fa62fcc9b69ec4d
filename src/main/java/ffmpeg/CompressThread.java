/*
 * Background thread that turns raw pixel buffers from Util's byte queue into scaled bitmaps and
 * pushes them into BitmapSaveList for drawing. The static source size and byte length must be set
 * elsewhere first, and until both sizes are positive the loop spins without work. Each pass fills
 * a source-sized ARGB_8888 bitmap from one buffer, scales it by the target-to-source ratio and
 * queues the result. stopCompress ends the loop and empties both queues.
 */
package ffmpeg;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

import socket.SocketUtil;

public class CompressThread extends Thread {
    public static float sourceWidth = 0, sourceHeight = 0;
    /**
     * Byte count of one source frame; it must equal the scratch bitmap's byte count, for example 4
     * × 640 × 480 = 1228800 for ARGB_8888, or the frame is dropped.
     */
    public static int readByteLength = 0;
    private float bitmapWidth;
    private float bitmapHeight;
    public static boolean isPause = false;
    public boolean isStop = false;
    public volatile boolean running = true;
    private Bitmap bitmap;
    private Bitmap tempBitmap;



    @Override
    public void run() {
        super.run();
        if (!isStop) {
            while (running) {
                if (sourceWidth > 0 && sourceHeight > 0) {
                    // Kept while paused or while no frame comes; compress() recycles it once used.
                    if (tempBitmap == null || tempBitmap.isRecycled()) {
                        tempBitmap = Bitmap.createBitmap((int) sourceWidth, (int) sourceHeight, Bitmap.Config.ARGB_8888);
                    }
                    if (isPause) {
                        continue;
                    }
                    compress();
                }
            }
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (tempBitmap != null && !tempBitmap.isRecycled()) {
            tempBitmap.recycle();
            tempBitmap = null;
        }

    }

    public void setBitmapWidthAndHeight(float width, float height) {
        this.bitmapWidth = width;
        this.bitmapHeight = height;
    }

    public void stopCompress() {
        isStop = true;
        running = false;
        Util.setOrgetPixel(2, null);
        readByteLength = 0;
        BitmapSaveList.clearBitmap();
    }
    private void compress() {
        // Waits up to two seconds for a buffer; null means none came, and the pass ends.
        byte[] bytes = Util.setOrgetPixel(1, null);
        if (bytes != null) {
            // A mismatch drops the frame and discards the scratch bitmap; run recreates it on the
            // next pass.
            if (!(tempBitmap.getByteCount() == readByteLength)) {
                tempBitmap.recycle();
                tempBitmap = null;
                return;
            }
            ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, readByteLength);
            Matrix matrix = new Matrix();
            // Example: a 1280x720 source shown at 640x360 gives a scale of 0.5 on each axis.
            float scaleWidth = bitmapWidth / sourceWidth;
            float scaleHeight = bitmapHeight / sourceHeight;
            tempBitmap.copyPixelsFromBuffer(buffer);
            matrix.setScale(scaleWidth, scaleHeight);
                if ((sourceWidth > 0) && (sourceHeight > 0)) {
                    bitmap = Bitmap.createBitmap(tempBitmap, 0, 0,
                            (int) (sourceWidth),
                            (int) (sourceHeight), matrix, true);
                    BitmapSaveList.pushBitmap(bitmap);
                    // The drawing side owns the frame now and recycles it after drawing.
                    bitmap = null;
                    SocketUtil.currentTime("H264->压入队列时间,准备渲染");

                }

            if (!tempBitmap.isRecycled()) {
                tempBitmap.recycle();
            }
        }

    }



}
