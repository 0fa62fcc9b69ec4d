/*
 * Colours an activity's status bar from a colour resource.
 */
package com.brinovik.imatrix.imatrix_flutter.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.brinovik.imatrix.imatrix_flutter.R;

public class StatusBarUtils {
    /**
     * Colours the status bar with status_bar_color.
     */
    public static void setWindowStatusBarDefaultColor(Activity activity) {
        Window window = activity.getWindow();
        // Without this flag the window does not draw the status bar background, so the colour set
        // below would not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar_color));
    }
}
