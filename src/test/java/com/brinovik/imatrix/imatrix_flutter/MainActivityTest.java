/*
 * Checks MainActivity's handling of the Flutter method channel. Setup registers the channel
 * handler and the player platform view factory. Messages sent as if from Dart are answered through
 * the DartExecutor's messagesToDart list, which sendFromDart reads.
 */
package com.brinovik.imatrix.imatrix_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import tech.gujin.toast.ToastUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared with PlayerFlutterViewTest, and must match the name MainActivity registers, as the
     * hasHandler check shows.
     */
    static final String CHANNEL = "flutter_and_native_100";
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    private Object sendFromDart(Map<String, Object> message) {
        // Comparing list sizes around the call counts only replies added during this call or the
        // idle after it; the newest one is returned, and null when there is none.
        int before = dart.messagesToDart.size();
        dart.sendFromDart(CHANNEL, message);
        // Runs any main-looper tasks the handler queued, so a reply sent from them is counted.
        shadowOf(Looper.getMainLooper()).idle();
        return dart.messagesToDart.size() > before ? dart.messagesToDart.get(dart.messagesToDart.size() - 1) : null;
    }

    @Test
    public void startRegistersChannelPlayerViewAndToast() {
        assertTrue(dart.hasHandler(CHANNEL));
        assertNotNull(activity.getFlutterEngine().getPlatformViewFactory("plugins.flutter.io/player_platform_view"));
        ToastUtil.show("ok");
        assertEquals("ok", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyQueryAnswersStoredConsent() {
        // Code 200 asks for the stored consent and is answered with code 201; the first query runs
        // before any consent is stored, so it reads false.
        assertEquals(Map.of("code", 201, "privacyPolicy", false), sendFromDart(Map.of("code", 200, "method", "getPrivacyPolicy")));
        MyPreferences.getInstance(activity).setAgreePrivacyAgreement(true);
        assertEquals(Map.of("code", 201, "privacyPolicy", true), sendFromDart(Map.of("code", 200, "method", "getPrivacyPolicy")));
    }

    @Test
    public void storagePermissionAsksWhenMissingAndAnswersWhenGranted() {
        Map<String, Object> check = Map.of("code", 301, "method", "storage");
        // Without the permission, code 301 gets no reply; a dialog is shown instead.
        assertEquals(null, sendFromDart(check));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the same message is answered with code 302.
        assertEquals(Map.of("code", 302, "permission", "storage"), sendFromDart(check));
    }
}
