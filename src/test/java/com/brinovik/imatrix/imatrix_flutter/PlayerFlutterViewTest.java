package com.brinovik.imatrix.imatrix_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerFlutterViewTest {

    @Test
    public void screenShotSavesJpegOfShownPlayerAndFailsBeforeLayout() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "视网云视界");
        Map<String, Object> screenShot = Map.of("code", 108, "method", "ScreenShot");

        dart.sendFromDart(MainActivityTest.CHANNEL, screenShot);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dir.exists() && dir.list().length > 0);

        controller.start().resume().visible();
        dart.sendFromDart(MainActivityTest.CHANNEL, screenShot);
        shadowOf(Looper.getMainLooper()).idle();
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        assertEquals("保存成功，请您到 相册/图库 中查看", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
