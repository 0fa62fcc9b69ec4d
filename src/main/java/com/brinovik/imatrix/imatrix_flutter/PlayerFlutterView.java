/*
 * Wraps a VideoSurface as a Flutter platform view. The constructor creates the surface and
 * subscribes a Runnable to the default NotificationCenter. Each time the notification fires, that
 * Runnable captures the surface to a bitmap and saves it under a time-stamped name. The Runnable
 * is kept in a field so that dispose can remove the same instance.
 */
package com.brinovik.imatrix.imatrix_flutter;

import DalvoRix.Util;

import Utils.BitmapUtils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.icu.text.SimpleDateFormat;
import android.util.Log;
import android.view.View;

import ffmpeg.VideoSurface;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.Date;
import java.util.Map;

import socket.NotificationCenter;

/**
 * Platform view that hosts a VideoSurface and, until it is disposed, saves a JPEG of it whenever a
 * "ScreenShot" notification is posted.
 */
class PlayerFlutterView implements PlatformView {
    private VideoSurface videoSurface;
    private Runnable screenShot;
    float width =0,height=0;
    PlayerFlutterView(Context context, BinaryMessenger messenger, int id, Map<String, Object> creationParams) {
        // A new instance always has a null surface here, so every view creates its own surface and
        // registers its own ScreenShot handler, which dispose removes again.
        if (null == videoSurface) {

            videoSurface = new VideoSurface(context);
            // The Runnable is stored in screenShot as it is registered, because
            // removeFunctionForNotification in dispose needs this exact object. Each posted
            // notification starts one capture.
            NotificationCenter.defaultCenter().addFunctionForNotification("ScreenShot", screenShot = new Runnable() {
                @Override
                public void run() {
                    Util.screenShot(videoSurface, new Util.ScreenShotCallBack() {
                        @Override
                        public void screenShotSuccess(Bitmap bitmap) {
                            // The name follows the pattern "yyyy-MM-dd HH:mm:ss" plus ".jpg", for
                            // example a capture at 14:05:09 ends in "14:05:09.jpg". Two captures
                            // within the same second therefore get the same name.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                            String now = sdf.format(new Date(System.currentTimeMillis()));
                            BitmapUtils.saveBitmap(now+".jpg", bitmap,context);
                        }

                        @Override
                        public void screenShotFail() {
                            // On failure nothing is saved, and the failure only goes to the debug
                            // log.
                            Log.d("PlayerFlutterView","截图失败");
                        }
                    });
                }
            });

        }

    }
    /**
     * Unwraps ContextWrapper layers through getBaseContext until it reaches an Activity. Returns
     * null when the chain ends in a context that is neither.
     */
    private static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }


    @Override
    public View getView() {
        // Flutter embeds whatever this returns, which is the surface created in the constructor.
        return videoSurface;
    }

    public VideoSurface getVideoSurface() {
        return videoSurface;
    }

    @Override
    public void dispose() {
        // Unsubscribes only the handler this instance registered, so other views' handlers keep
        // receiving the notification.
        NotificationCenter.defaultCenter().removeFunctionForNotification("ScreenShot", screenShot);
    }

}
