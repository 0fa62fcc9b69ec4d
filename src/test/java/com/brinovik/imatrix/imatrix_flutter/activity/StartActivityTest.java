/*
 * Checks StartActivity's consent flow. On a first start it shows a dialog whose WebView loads the
 * agreement page and whose text links to the privacy page. Agreeing stores consent, turns on
 * UMConfigure's debug log and, after a main-looper idle, starts MainActivity and finishes;
 * refusing finishes without storing consent. Before each test the package gets one fixed signing
 * certificate, whose SHA-256 getSignatures reports. With consent already stored,
 * Application.onCreate turns on the debug log and StartActivity goes straight to MainActivity.
 */
package com.brinovik.imatrix.imatrix_flutter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinovik.imatrix.imatrix_flutter.MainActivity;
import com.brinovik.imatrix.imatrix_flutter.MyPreferences;
import com.brinovik.imatrix.imatrix_flutter.R;
import com.umeng.commonsdk.UMConfigure;

import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Fixed certificate bytes; the tests use only their digest.
     */
    private static final Signature CERTIFICATE = new Signature("30820122300d06092a864886f70d01010105000382010f00");
    private Application app;

    @Before
    public void signPackage() {
        // Runs before each test, so every StartActivity built afterwards sees the package signed
        // with CERTIFICATE.
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{CERTIFICATE};
    }

    @Test
    public void firstStartAgreeStoresConsentAndOpensMain() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.findViewById(R.id.service_view);
        assertEquals(app.getString(R.string.register_agreement_url), shadowOf(page).getLastLoadedUrl());

        // Turned off first, so the check below shows that the agree click turned it back on.
        UMConfigure.setLogEnabled(false);
        dialog.findViewById(R.id.tv_agree).performClick();
        // Right after the click nothing has been started yet; the start waits on the main looper.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Runs the queued work that stores consent and starts MainActivity.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MyPreferences.getInstance(app).hasAgreePrivacyAgreement());
        assertTrue(UMConfigure.isDebugLog());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getSignaturesGivesSha256OfCertificate() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The digest is computed here separately, to compare with what getSignatures returns.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(CERTIFICATE.toByteArray());
        String hex = activity.getSignatures(activity);
        // 95 characters: 32 bytes as two uppercase hex digits each, joined by 31 colons (32*2+31 =
        // 95).
        assertEquals(95, hex.length());
        // The first two bytes appear as XX:XX at indexes 0 to 4, and the last byte is the final
        // two characters, from index 93.
        assertEquals(String.format("%02X:%02X", digest[0], digest[1]), hex.substring(0, 5));
        assertEquals(String.format("%02X", digest[31]), hex.substring(93));
    }

    @Test
    public void privacyLinkOpensAgreementPage() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first span returned must cover exactly the 《隐私政策》 text, including the brackets.
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());

        // Calls the span directly, as a tap on the link would.
        spans[0].onClick(content);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerAgreeActivity.class.getName(), next.getComponent().getClassName());
        // The title extra carries the me_privacy_protection string.
        assertEquals(app.getString(R.string.me_privacy_protection), next.getStringExtra(ServerAgreeActivity.HTML_TITLE));
    }

    @Test
    public void refuseFinishesWithoutConsent() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Cancel finishes the activity at once, with no looper idle.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(MyPreferences.getInstance(app).hasAgreePrivacyAgreement());
    }

    @Test
    public void laterStartInitsUmengAndOpensMainAtOnce() {
        MyPreferences.getInstance(app).setAgreePrivacyAgreement(true);
        UMConfigure.setLogEnabled(false);
        // Runs the application's onCreate again after consent is stored; on a later start this is
        // what turns on UMConfigure's debug log.
        app.onCreate();
        assertTrue(UMConfigure.isDebugLog());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // With consent stored, MainActivity is already started during setup, with no dialog and no
        // idle.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
