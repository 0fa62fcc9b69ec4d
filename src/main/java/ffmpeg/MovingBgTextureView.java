/*
 * Draws frames from BitmapSaveList onto a TextureView from its own thread, with a
 * frames-per-second counter at the top left. When the texture becomes available, a Surface is
 * wrapped around it and a drawing thread started. When the texture is destroyed, the flag is
 * cleared, the thread joined, and the Surface released. Each frame is drawn one pixel further left
 * than the last, with a second copy where the first ends, so the image scrolls horizontally.
 */
package ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

public class MovingBgTextureView extends TextureView
        implements TextureView.SurfaceTextureListener, Runnable {
    private static final String TAG = MovingBgTextureView.class.getSimpleName();

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private volatile boolean mRunning = false;
    private Surface mSurface;
    private Thread mThread;

    private Bitmap mBackground;
    private int mBGFarMoveX = 0;
    private int mBGNearMoveX = 0;

    public MovingBgTextureView(Context context) {
        this(context, null);
    }

    public MovingBgTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MovingBgTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Text size is 16 dp converted to pixels by the display density; at density 2.0 that is 32
        // px.
        mTextPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setLinearText(true);

        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        Log.w(TAG, "onSurfaceTextureAvailable " + w + "x" + h);
        mSurface = new Surface(st);

        mRunning = true;

        // A new thread each time the surface comes, since a Thread can be started only once.
        mThread = new Thread(this, TAG);
        mThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        Log.w(TAG, "onSurfaceTextureSizeChanged " + w + "x" + h);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        Log.w(TAG, "onSurfaceTextureDestroyed");

        // Clearing the flag before join lets the drawing loop exit, so the Surface is released
        // only after the thread has stopped using it.
        mRunning = false;

        try {
            mThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "onSurfaceTextureDestroyed", e);
        }

        mSurface.release();
        mSurface = null;

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    @Override
    public void run() {
        Log.w(TAG, "thread running");

        final TextPaint textPaint = mTextPaint;
        int frames = 0;
        long lastTime = System.currentTimeMillis();
        long currentTime;
        String fps = null;

        while (mRunning) {
            // Spins without blocking until a frame is queued, so the loop keeps rechecking
            // mRunning.
            if (BitmapSaveList.queue.size()<=0){
                continue;
            }
            mBackground = BitmapSaveList.pullBitmap();
            mBGFarMoveX--;
            mBGNearMoveX -= 4;
            // Example: for a 100-px-wide frame after 30 frames, mBGFarMoveX is -30, so copies are
            // drawn at x -30 and x 70; when the offset reaches -100, farRight is 0 and the offset
            // resets to 0.
            int farLeft = -mBGFarMoveX;
            int farRight = mBackground.getWidth() - farLeft;

            Canvas canvas;
            // Hardware canvas locking exists from API 23; older versions use a software canvas.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canvas = mSurface.lockHardwareCanvas();
            } else {
                canvas = mSurface.lockCanvas(null);
            }

            if (canvas != null) {
                if(farRight <= 0) {
                    mBGFarMoveX = 0;
                    canvas.drawBitmap(mBackground, 0, 0, null);
                } else {
                    canvas.drawBitmap(mBackground, mBGFarMoveX, 0, null);
                    canvas.drawBitmap(mBackground, farRight, 0, null);
                }

                if (fps != null) {
                    canvas.drawText(fps, 0, textPaint.getTextSize(), textPaint);
                }

                mSurface.unlockCanvasAndPost(canvas);
            } else {
                mRunning = false;

                continue;
            }

            frames++;

            currentTime = System.currentTimeMillis();
            long elapsed = currentTime - lastTime;
            // fps holds the frames drawn over the last second or more; it stays null, and no text
            // is drawn, until a second has passed.
            if (elapsed >= 1000) {
                fps = Integer.toString(frames);
                frames = 0;
                lastTime = currentTime;
            }
        }

        Log.w(TAG, "thread stopped");
    }

}
