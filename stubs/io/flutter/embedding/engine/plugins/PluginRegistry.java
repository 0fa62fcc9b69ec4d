// Stand-in for the Flutter embedding (not served by any registry): only the members the app calls.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
