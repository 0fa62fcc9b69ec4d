// Stand-in for the uyumao SDK (com.uyumao.sdk), not served here: only the member the app calls.
package com.uyumao.sdk;

import android.content.Context;

public class UYMManager {
    private static boolean ym6Enabled;

    public static void enableYm6(Context context, boolean enable) {
        ym6Enabled = enable;
    }
}
