// Stand-in for the Flutter embedding (not served by any registry): the old plugin registrar that
// a v1 host hands to plugins; only the members the app calls.
package io.flutter.plugin.common;

import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {
    interface Registrar {
        PlatformViewRegistry platformViewRegistry();

        BinaryMessenger messenger();
    }
}
