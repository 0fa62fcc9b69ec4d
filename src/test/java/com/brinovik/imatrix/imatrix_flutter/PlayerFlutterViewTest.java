/*
 * Checks the ScreenShot channel message (code 108) end to end. Before the activity is started and
 * its surface shown, the message saves no file. After a 32x24 red frame is pushed to
 * BitmapSaveList and drawn on the surface that SurfaceDisplayHost backs, the message saves one
 * JPEG into a subfolder of the app's Pictures directory. It also shows a toast and makes one
 * content-resolver insert.
 */
package com.brinovik.imatrix.imatrix_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import ffmpeg.BitmapSaveList;
import ffmpeg.VideoSurface;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceDisplayHost.class)
public class PlayerFlutterViewTest {

    @Test
    public void screenShotSavesJpegOfShownFrameAndFailsBeforeLayout() throws Exception {
        // a player laid out and then disposed takes no more screenshots
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();

        // Only create() is run here, so the first ScreenShot comes before start, resume and
        // layout.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // The folder the saved files are expected in; its name is compared exactly as written.
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "视网云视界");
        Map<String, Object> screenShot = Map.of("code", 108, "method", "ScreenShot");

        dart.sendFromDart(MainActivityTest.CHANNEL, screenShot);
        shadowOf(Looper.getMainLooper()).idle();
        // Passes whether the folder was never made or is empty.
        assertFalse(dir.exists() && dir.list().length > 0);

        // visible() attaches and lays out the view, giving the surface the size showSurface passes
        // to surfaceChanged.
        controller.start().resume().visible();
        VideoSurface surface = AppStart.showSurface(activity.findViewById(android.R.id.content));
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        BitmapSaveList.pushBitmap(frame);
        // The player draws the one frame and posts it to the surface within 5 s.
        for (int i = 0; i < 500 && !((SurfaceDisplayHost) shadowOf(surface)).showsPicture(); i++) {
            // Polls up to 500 times at 10 ms; if no picture arrives, the loop ends anyway and a
            // later assertion fails.
            Thread.sleep(10);
        }
        dart.sendFromDart(MainActivityTest.CHANNEL, screenShot);
        shadowOf(Looper.getMainLooper()).idle();
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        // The 32x24 frame fills the player's width.
        int pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(160, 120);
        // JPEG compression shifts colours, so red is checked by ranges, not an exact value; the
        // pixel's hex is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
        assertEquals("保存成功，请您到 相册/图库 中查看", ShadowToast.getTextOfLatestToast());
        // Exactly one insert accompanies the one saved file.
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
