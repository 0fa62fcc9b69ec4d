/*
 * Drives the whole app start under Robolectric. It starts an NvrServer on ports read from system
 * properties, routes MediaStore through MediaStoreHost and gives the package a signature. It then
 * builds StartActivity, clicks the consent dialog's agree button if one is showing, and builds
 * MainActivity from the intent StartActivity started. showSurface fires the surface callbacks, and
 * the main looper then idles in 10 ms real-time steps until the Dart executor reports its script
 * done, plus about 3 s more. Finally every regular file under the app's external files directory
 * and the public DCIM directory is printed with its size.
 */
package com.brinovik.imatrix.imatrix_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.brinovik.imatrix.imatrix_flutter.activity.StartActivity;

import ffmpeg.VideoSurface;
import io.flutter.embedding.engine.dart.DartExecutor;
import nvr.NvrServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * The app's start (see README): runs it under Robolectric as a phone would, with the NVR stand-in
 * on 127.0.0.1 and the Dart script named by -Dflutter.script, in real time until the script ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceDisplayHost.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // Rewrites the property as an absolute path, so a relative value (default
        // stubs/sample.script) is resolved against the test's working directory.
        System.setProperty("flutter.script", new File(System.getProperty("flutter.script", "stubs/sample.script")).getAbsolutePath());
        // Ports default to 9000 and 9001 unless nvr.commandPort or nvr.streamPort are set;
        // try-with-resources closes the server even when a step below throws.
        try (NvrServer nvr = new NvrServer(Integer.getInteger("nvr.commandPort", 9000), Integer.getInteger("nvr.streamPort", 9001), new File("stubs/nvr"))) {
            nvr.start();
            // Installed before any activity is built, so media inserts made while the app runs go
            // through MediaStoreHost.
            MediaStoreHost.install();
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("APP " + app.getClass().getName() + " started");
            // An installed APK carries its signing certificate; Robolectric's package manager has none.
            PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            // Puts one fixed certificate on the package info Robolectric keeps, so code reading
            // the package's signatures gets one entry.
            info.signatures = new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};

            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            System.out.println("APP activity " + start.getClass().getName());
            // getLatestDialog gives null when no dialog was shown, so the agree click is made only
            // for a dialog that exists and is still showing.
            Dialog consent = ShadowDialog.getLatestDialog();
            if (consent != null && consent.isShowing()) {
                System.out.println("APP consent dialog shown: agree");
                consent.findViewById(R.id.tv_agree).performClick();
            }
            Intent next;
            // StartActivity's next activity may only be started once main-looper work has run, so
            // the loop idles in 10 ms steps until an intent appears.
            while ((next = shadowOf(start).getNextStartedActivity()) == null) {
                idle(10);
            }
            // Builds MainActivity from the exact intent StartActivity fired, so its extras carry
            // over.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            System.out.println("APP activity " + main.getClass().getName());
            // android.R.id.content is the activity's root view group; showSurface searches it
            // recursively.
            showSurface(main.findViewById(android.R.id.content));

            DartExecutor dart = main.getFlutterEngine().getDartExecutor();
            // The test thread polls isScriptDone while idle lets the main looper deliver the
            // script's messages.
            while (!dart.isScriptDone()) {
                idle(10);
            }
            // 300 more 10 ms steps, about 3 s of real and looper time, let work started by the
            // script's last messages finish before the files are listed.
            for (int i = 0; i < 300; i++) {
                idle(10);
            }
            // Each file is printed with the APP prefix used by the other progress lines, so saved
            // screenshots and recordings show in the output.
            for (File dir : new File[]{app.getExternalFilesDir(null), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)}) {
                try (Stream<Path> files = Files.walk(dir.toPath())) {
                    files.filter(Files::isRegularFile).forEach(file -> System.out.println("APP saved " + file + " (" + file.toFile().length() + " bytes)"));
                }
            }
        }
    }

    /** As Android does when the view is shown: the player's surface is created with its size. */
    static VideoSurface showSurface(ViewGroup group) {
        // Depth-first over the children in order; the callbacks fire for every VideoSurface found,
        // but only the last one found is returned, and null if the tree has none.
        VideoSurface shown = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof VideoSurface) {
                VideoSurface surface = (VideoSurface) group.getChildAt(i);
                SurfaceHolder holder = surface.getHolder();
                // surfaceCreated and then surfaceChanged, in the order Android calls them, with
                // the view's laid-out size; before layout both sizes are 0.
                for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
                }
                shown = surface;
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                VideoSurface inner = showSurface((ViewGroup) group.getChildAt(i));
                shown = inner != null ? inner : shown;
            }
        }
        return shown;
    }

    /**
     * Sleeps in real time first so background threads progress, then advances the main looper's
     * clock by the same span, running tasks due in it.
     */
    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
