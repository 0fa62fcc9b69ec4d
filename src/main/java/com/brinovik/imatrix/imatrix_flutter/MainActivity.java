/*
 * Flutter host activity: when the engine is configured, it builds a message-channel helper on the
 * engine's binary messenger, adds the player platform-view plugin and initializes the toast
 * utility with this activity.
 */
package com.brinovik.imatrix.imatrix_flutter;

import androidx.annotation.NonNull;

import draneLia.BasicMessageChannelHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import tech.gujin.toast.ToastUtil;

public class MainActivity extends FlutterActivity {
 @Override
 public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
  super.configureFlutterEngine(flutterEngine);
  BasicMessageChannelHelper mBasicMessageChannelHelper=new BasicMessageChannelHelper(this,flutterEngine.getDartExecutor().getBinaryMessenger());

  flutterEngine.getPlugins().add(new PlayerFlutterPlugin());

  ToastUtil.initialize(this);
 }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
