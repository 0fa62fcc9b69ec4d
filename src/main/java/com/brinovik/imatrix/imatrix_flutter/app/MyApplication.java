/*
 * Application subclass that publishes itself through a static field and runs SDK setup at process
 * start, but only once the stored privacy-agreement flag is set. initUmengSDK is public, so it can
 * be called later, and it re-checks the flag before the push initialization.
 */
package com.brinovik.imatrix.imatrix_flutter.app;

import android.app.Application;
import android.content.Context;

import com.brinovik.imatrix.imatrix_flutter.MyPreferences;
import com.brinovik.imatrix.imatrix_flutter.helper.PushHelper;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.uyumao.sdk.UYMManager;

public class MyApplication extends Application {

    /**
     * Assigned in onCreate, so getApp and getContext return null before the application has been
     * created.
     */
    protected static MyApplication instance;

    public static MyApplication getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        if (MyPreferences.getInstance(this).hasAgreePrivacyAgreement()) {
            initUmengSDK();
        }
    }

    public static Context getContext() {
        return instance;
    }

    public void initUmengSDK() {
        UYMManager.enableYm6(this, false);
        //设置Umeng SDK日志输出
        UMConfigure.setLogEnabled(true);
        //预授权
        PushHelper.preInit(this);
        if (!MyPreferences.getInstance(this).hasAgreePrivacyAgreement()) {
            return;
        }
        if (UMUtils.isMainProgress(this)) {
            // Push initialization runs on a background thread, and only when
            // UMUtils.isMainProgress is true. Other processes skip it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PushHelper.init(getApplicationContext());
                }
            }).start();

        }
    }
}
