/*
 * Keeps the privacy-agreement choice in one private SharedPreferences file, reached through a
 * cached singleton.
 */
package com.brinovik.imatrix.imatrix_flutter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in SharedPreferences so that they survive a restart.
 */
public class MyPreferences {
    private static final String NAME = "my_preferences";
    private static final String KEY_AGREE_PRIVACY = "agree_privacy_agreement";
    private static MyPreferences instance;
    private final Context appContext;
    private final SharedPreferences preferences;

    private MyPreferences(Context appContext) {
        this.appContext = appContext;
        preferences = appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application.
     */
    public static synchronized MyPreferences getInstance(Context context) {
        // Only the application context is kept, so an activity passed in is not held by the static
        // instance.
        Context appContext = context.getApplicationContext();
        // If the application context differs from the cached one, the instance is rebuilt.
        if (instance == null || instance.appContext != appContext) {
            instance = new MyPreferences(appContext);
        }
        return instance;
    }

    public boolean hasAgreePrivacyAgreement() {
        // This is false until setAgreePrivacyAgreement has stored a value.
        return preferences.getBoolean(KEY_AGREE_PRIVACY, false);
    }

    public void setAgreePrivacyAgreement(boolean agree) {
        // apply writes to disk in the background, and later reads see the new value at once.
        preferences.edit().putBoolean(KEY_AGREE_PRIVACY, agree).apply();
    }
}
