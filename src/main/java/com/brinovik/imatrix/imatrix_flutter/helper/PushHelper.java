/*
 * Two-stage Umeng setup: preInit passes only the app key and channel. init adds the device type
 * and message secret, then registers for push and logs the outcome.
 */
package com.brinovik.imatrix.imatrix_flutter.helper;

import android.content.Context;
import android.util.Log;

import com.brinovik.imatrix.imatrix_flutter.R;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushRegisterCallback;

/**
 * Umeng set-up: preInit may run before privacy consent, init only after it.
 */
public class PushHelper {
    private static final String TAG = "PushHelper";

    public static void preInit(Context context) {
        // The key and channel come from string resources, the same pair init uses.
        UMConfigure.preInit(context, context.getString(R.string.umeng_app_key), context.getString(R.string.umeng_channel));
    }

    public static void init(Context context) {
        UMConfigure.init(context, context.getString(R.string.umeng_app_key), context.getString(R.string.umeng_channel),
                UMConfigure.DEVICE_TYPE_PHONE, context.getString(R.string.umeng_message_secret));
        // Registration is asynchronous and its result is only logged. The device token is not
        // stored or returned.
        PushAgent.getInstance(context).register(new UPushRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.i(TAG, "deviceToken --> " + deviceToken);
            }

            @Override
            public void onFailure(String code, String msg) {
                // The failure code and description are logged as given, with no retry.
                Log.e(TAG, "register failure：--> code:" + code + ",desc:" + msg);
            }
        });
    }
}
