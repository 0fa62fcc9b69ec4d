/*
 * Starts ServerAgreeActivity with a title extra and checks three things: the title view shows the
 * extra, the WebView loads a fixed page, and the back button finishes the activity.
 */
package com.brinovik.imatrix.imatrix_flutter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinovik.imatrix.imatrix_flutter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerAgreeActivityTest {

    @Test
    public void showsTitleAndPageAndBackFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerAgreeActivity.class)
                .putExtra(ServerAgreeActivity.HTML_TITLE, "隐私政策");
        ServerAgreeActivity activity = Robolectric.buildActivity(ServerAgreeActivity.class, intent).setup().get();

        assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        WebView page = activity.findViewById(R.id.service_view);
        // getLastLoadedUrl reports the URL given to loadUrl; the expected page is fixed and does
        // not come from the title extra.
        assertEquals("https://www.service.example/index.php?catid=32", shadowOf(page).getLastLoadedUrl());

        // performClick runs the back view's listener at once, so isFinishing is checked with no
        // looper idle.
        activity.findViewById(R.id.flBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
