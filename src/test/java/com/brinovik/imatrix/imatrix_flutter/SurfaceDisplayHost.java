package com.brinovik.imatrix.imatrix_flutter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A SurfaceView's display as Android gives it: Robolectric's surface holder hands out no canvas,
 * and its PixelCopy draws the view, which leaves out what the surface shows. Here lockCanvas gives
 * a canvas on a bitmap of the surface's size (the view's), unlockCanvasAndPost makes that bitmap
 * the picture the surface shows and invalidates the view, and the view draws that picture, so
 * PixelCopy copies it. The callbacks stay as Robolectric's fake holder keeps them.
 */
@Implements(SurfaceView.class)
public class SurfaceDisplayHost extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Display display = new Display();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return display;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return display;
    }

    /** dispatchDraw, not draw: a SurfaceView skips draw when it is rendered into a display list. */
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        synchronized (display) {
            if (display.shown != null) {
                canvas.drawBitmap(display.shown, 0, 0, null);
            }
        }
    }

    /** Whether a picture has been posted to the surface. */
    public boolean showsPicture() {
        synchronized (display) {
            return display.shown != null;
        }
    }

    private class Display extends FakeSurfaceHolder {
        private Bitmap drawing, shown;

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            if (drawing == null || drawing.getWidth() != view.getWidth() || drawing.getHeight() != view.getHeight()) {
                drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(drawing);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            Bitmap posted = drawing;
            drawing = shown;
            shown = posted;
            view.postInvalidate();
        }
    }
}
