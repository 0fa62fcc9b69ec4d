/*
 * Application base whose onCreate calls initToast, a method with an empty body.
 */
package com.brinovik.imatrix.imatrix_flutter.base;

import android.app.Application;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initToast();

    }


    private void initToast() {
    }

}
