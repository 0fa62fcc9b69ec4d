package DalvoRix;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;

public class Util {

    public interface ScreenShotCallBack {
        void screenShotSuccess(Bitmap bitmap);

        void screenShotFail();
    }

    /**
     * Copies what the surface shows into a bitmap of the view's size; the callback runs on the
     * main thread.
     */
    public static void screenShot(SurfaceView view, ScreenShotCallBack callBack) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            // the view has not been laid out yet
            callBack.screenShotFail();
            return;
        }
        PixelCopy.request(view, bitmap, result -> {
            if (result == PixelCopy.SUCCESS) {
                callBack.screenShotSuccess(bitmap);
            } else {
                callBack.screenShotFail();
            }
        }, new Handler(Looper.getMainLooper()));
    }
}
