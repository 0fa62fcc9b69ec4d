/*
 * Draws frames taken from BitmapSaveList onto a SurfaceView. surfaceCreated starts a render thread
 * that loops while isDraw is true. For each queued bitmap, that thread scales it to the view's
 * width with its aspect ratio kept, draws it into a surface-sized cache bitmap, and posts the
 * cache to the screen. surfaceChanged records the size the cache is created with, and
 * surfaceDestroyed stops the loop, empties the frame queue and clears the screen.
 */
package ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoSurface extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = VideoSurface.class.getSimpleName();
    SurfaceHolder mHolder;
    Paint mPaint;
    /**
     * Volatile because the render thread reads it while surface callbacks on another thread write
     * it.
     */
    private volatile boolean isDraw;
    Thread mRenderThread;
    private Bitmap ivBitmap;
    Canvas mCanvas;    //声明了一个画布
    private Rect mSrcRect, mDstRect;

    Bitmap bitmapCache;
    /**
     * The surface's size, set in surfaceChanged.
     */
    public int canvasWidth;
    public int canvasHeight;

    public VideoSurface(Context context) {
        super(context);
        init();
    }

    public VideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        mSrcRect = new Rect();
        mDstRect = new Rect();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isDraw = true;
        mRenderThread = new DrawThread();
        mRenderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        isDraw = true;
        canvasWidth = width;
        canvasHeight = height;
        Log.d(TAG, "----------- surfaceHolder 改变------------");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "----------- surfaceHolder被销毁了------------");
        isDraw = false;
        BitmapSaveList.clearBitmap();
        ClearDraw();

    }

    public void ClearDraw() {
        try {
            mCanvas = mHolder.lockCanvas(null); //锁定画布，一般在锁定后就可以通过其返回的画布对象Canvas，在其上面画图等操作了。
            // Fills black, then overwrites every pixel with transparent in SRC mode, leaving the
            // surface clear with the view moved above the window.
            mCanvas.drawColor(Color.BLACK);
            setZOrderOnTop(true);//使surfaceview放到最顶层
            mCanvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC);//清除屏幕，是之透明
        } catch (Exception e) {

        } finally {
            if (mCanvas != null) {

                mHolder.unlockCanvasAndPost(mCanvas);//结束锁定画图，并提交改变。

            }
        }
    }

    class DrawThread extends Thread {
        @Override
        public void run() {
            while (isDraw) {
                // Checks the size first so draw, whose pull blocks, is called only when a frame is
                // waiting.
                if (BitmapSaveList.queue.size() > 0) {
                    draw();
                }
            }
        }
    }

    /**
     * 绘制内容
     */
    public void draw() {
        try {
            ivBitmap = BitmapSaveList.pullBitmap();
            if (ivBitmap != null) {
                mCanvas = mHolder.lockCanvas(); //锁定画布，一般在锁定后就可以通过其返回的画布对象Canvas，在其上面画图等操作了。

                if (mCanvas != null) {
                    final Paint paint = new Paint();
                    // CLEAR wipes the whole surface to transparent before the cached frame is
                    // drawn.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    mCanvas.drawPaint(paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

                    // The cache is sized from canvasWidth and canvasHeight, so surfaceChanged must
                    // have run first; a zero size makes createBitmap throw, which the catch
                    // prints.
                    if(bitmapCache==null){
                        bitmapCache = Bitmap.createBitmap(canvasWidth,canvasHeight,Bitmap.Config.ARGB_8888);
                        Canvas canvasCache=new Canvas(bitmapCache);
                        drawCache(canvasCache);
                    }
                    else {
                        Canvas canvasCache=new Canvas(bitmapCache);
                        drawCache(canvasCache);
                    }
                    mCanvas.drawBitmap(bitmapCache, 0, 0, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCanvas != null) {

                mHolder.unlockCanvasAndPost(mCanvas);//结束锁定画图，并提交改变。

            }
        }
    }


    private void drawCache(Canvas canvas) {
        mSrcRect.set(0, 0, ivBitmap.getWidth(), ivBitmap.getHeight());
        // The destination keeps the frame's aspect ratio at the view's width: a 640x480 frame in a
        // 1080-px-wide view fills 1080x810 from the top.
        mDstRect.set(0, 0, getWidth(), getWidth() * ivBitmap.getHeight()
                / ivBitmap.getWidth());
        if (ivBitmap != null) {
            canvas.drawBitmap(ivBitmap, mSrcRect, mDstRect, mPaint);
            if (ivBitmap != null) {
                // The frame is recycled right after being copied into the cache, which is what
                // gets posted.
                ivBitmap.recycle();
            }
        }
    }

}
