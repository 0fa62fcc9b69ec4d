/*
 * Flutter platform-view factory: each create call builds a new PlayerFlutterView that shares one
 * messenger.
 */
package com.brinovik.imatrix.imatrix_flutter;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Creates a PlayerFlutterView for each player platform view the Dart side asks for.
 */
class PlayerFlutterViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    PlayerFlutterViewFactory(BinaryMessenger messenger) {
        // The codec decodes the Dart creation params that arrive as args.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int id, Object args) {
        // A non-map args throws ClassCastException here, while null passes through.
        return new PlayerFlutterView(context, messenger, id, (Map<String, Object>) args);
    }
}
