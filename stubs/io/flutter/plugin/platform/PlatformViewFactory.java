// Stand-in for the Flutter embedding (not served by any registry): creates the native views that
// the Dart side asks for. The stand-in's Dart side sends no creation arguments, so the codec that
// would decode them is not kept.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {

    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
