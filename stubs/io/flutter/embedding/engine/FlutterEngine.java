// Stand-in for the Flutter engine (not served by any registry): holds the Dart side, the plugins
// attached to it and the platform view factories they register.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor(this);
    private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public FlutterEngine() {
        PlatformViewRegistry registry = (type, factory) -> viewFactories.put(type, factory) == null;
        binding = new FlutterPlugin.FlutterPluginBinding(dartExecutor.getBinaryMessenger(), registry);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugin -> {
            plugins.add(plugin);
            plugin.onAttachedToEngine(binding);
        };
    }

    /** The factory registered for a platform view type, or null. */
    public PlatformViewFactory getPlatformViewFactory(String viewType) {
        return viewFactories.get(viewType);
    }

    public void destroy() {
        dartExecutor.stop();
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
