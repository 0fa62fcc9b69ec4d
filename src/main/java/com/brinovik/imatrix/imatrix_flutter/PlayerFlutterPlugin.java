package com.brinovik.imatrix.imatrix_flutter;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class PlayerFlutterPlugin implements FlutterPlugin {

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {

        BinaryMessenger messenger = binding.getBinaryMessenger();
        // This view type string must match the one Dart code uses to create the platform view.
        // registerWith registers the same string.
        binding
                .getPlatformViewRegistry()
                .registerViewFactory(
                        "plugins.flutter.io/player_platform_view",
                        new PlayerFlutterViewFactory(messenger));
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }

    /**
     * Registers the player view factory through the old Registrar API.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Registrar-based path that registers the same factory under the same view type as
        // onAttachedToEngine.
        registrar
                .platformViewRegistry()
                .registerViewFactory(
                        "plugins.flutter.io/player_platform_view",
                        new PlayerFlutterViewFactory(registrar.messenger()));
    }

}
