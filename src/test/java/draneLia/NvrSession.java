/*
 * Base for tests that drive MainActivity against an NvrServer on free local ports. Before each
 * test the server starts, MediaStoreHost is installed and MainActivity is set up. After each test
 * the stream is closed, the server stopped, and the app's static socket, bitmap queue and
 * recordStreamUtil reset. Helpers send maps over the Flutter channel and then wait with idle,
 * which steps the main looper and moves decoded frames from BitmapSaveList into lastFrame.
 * awaitRequest consumes the server's request queue, and awaitMessage walks messagesToDart from a
 * cursor kept across calls, so each request or message is matched at most once.
 */
package draneLia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.brinovik.imatrix.imatrix_flutter.MainActivity;
import com.brinovik.imatrix.imatrix_flutter.MediaStoreHost;

import ffmpeg.BitmapSaveList;
import io.flutter.embedding.engine.dart.DartExecutor;
import nvr.NvrServer;
import nvr.Request;
import socket.SingletonSocket;
import socket.UserDataSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * MainActivity with the NVR stand-in on 127.0.0.1; Dart messages go through the Flutter stand-in.
 * While waiting, the main looper runs and the decoded frames are taken, as the player view does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NvrSession {
    protected NvrServer nvr;
    protected MainActivity activity;
    protected DartExecutor dart;
    protected Bitmap lastFrame;
    private int checkedMessages;

    @Before
    public void startAppAndNvr() throws Exception {
        // Port 0 lets the system pick free ports; tests read them back through commandPort and
        // streamPort.
        nvr = new NvrServer(0, 0, new File("stubs/nvr"));
        nvr.start();
        MediaStoreHost.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    @After
    public void stopNvr() {
        // closeRealStream is sent even when no stream was opened, and a second of idling lets the
        // stream wind down before the server closes.
        send("code", 101, "method", "closeRealStream");
        idle(1000);
        nvr.close();
        // The app's static state, as a new process would have it.
        SingletonSocket.close();
        BitmapSaveList.clearBitmap();
        UserDataSingleton.getInstance().recordStreamUtil = null;
    }

    protected void send(Object... keysAndValues) {
        Map<String, Object> message = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        dart.sendFromDart("flutter_and_native_100", message);
        // 20 ms of idle lets the handler's main-looper work run before the caller checks anything.
        idle(20);
    }

    /** A live stream message (100 getRealStream, 102 changeRateStream) for the NVR stand-in. */
    protected void sendLive(int code, String method, int codecIndex) {
        // Points the app at the local server: its stream port for the stream, its command port as
        // client_port.
        send("code", code, "method", method, "host", "127.0.0.1", "port", nvr.streamPort(), "userId", "1",
                "subEquId", "3", "opeType", 1, "codecIndex", codecIndex, "udid", "9",
                "client_ip", "127.0.0.1", "client_port", String.valueOf(nvr.commandPort()));
    }

    protected void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each pass advances the looper 10 ms but sleeps only 5 ms of real time, so looper
            // time runs ahead of the clock; a do-while makes even idle(0) run one pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Takes at most one frame per pass, and only the newest taken stays in lastFrame;
            // frames left in the queue wait for later passes.
            Bitmap frame = BitmapSaveList.queue.poll();
            if (frame != null) {
                lastFrame = frame;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each idle, so one already true returns without
            // idling, and the 15 s timeout is noticed only between 20 ms steps.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(20);
        }
    }

    /** The next request the NVR received that matches. */
    protected Request awaitRequest(Predicate<Request> match) {
        Request[] found = new Request[1];
        await(() -> {
            // Requests that don't match are polled and dropped, so a later awaitRequest cannot see
            // them.
            for (Request request; (request = nvr.requests.poll()) != null; ) {
                if (match.test(request)) {
                    found[0] = request;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next message sent to Dart, after those already checked, that matches. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> awaitMessage(Predicate<Map<String, Object>> match) {
        Object[] found = new Object[1];
        await(() -> {
            // checkedMessages moves past each message looked at; on a match the extra increment is
            // needed because return skips the loop's own increment.
            for (; checkedMessages < dart.messagesToDart.size(); checkedMessages++) {
                Map<String, Object> message = (Map<String, Object>) dart.messagesToDart.get(checkedMessages);
                if (match.test(message)) {
                    found[0] = message;
                    checkedMessages++;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(found[0]);
        return (Map<String, Object>) found[0];
    }

    protected static boolean isCode(Map<String, Object> message, int code) {
        // Integer.valueOf(code).equals is false for a Long or other numeric type, so the message's
        // code must be boxed as an Integer.
        return Integer.valueOf(code).equals(message.get("code"));
    }
}
