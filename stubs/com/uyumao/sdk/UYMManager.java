// Stand-in for the uyumao SDK (com.uyumao.sdk), not served here: only the member the app calls.
// It collects nothing, so enabling it has no effect.
package com.uyumao.sdk;

import android.content.Context;

public class UYMManager {

    public static void enableYm6(Context context, boolean enable) {
    }
}
