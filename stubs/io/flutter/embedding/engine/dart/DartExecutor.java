// Stand-in for the Flutter engine's Dart side (not served by any registry). The Dart page it
// plays creates the player platform view and then sends the messages of a script file, one per
// line: "<ms after the previous line> <channel> <JSON map>" (# starts a comment). Each message is
// handled on the main thread, as in Flutter; each message the app sends to Dart is printed.
package io.flutter.embedding.engine.dart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
    public static final String PLAYER_VIEW_TYPE = "plugins.flutter.io/player_platform_view";
    private final FlutterEngine engine;
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Every message the app sent to Dart, decoded, in order. */
    public final List<Object> messagesToDart = new CopyOnWriteArrayList<>();
    private final List<PlatformView> views = new ArrayList<>();
    private volatile boolean scriptDone;

    public DartExecutor(FlutterEngine engine) {
        this.engine = engine;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        Object decoded = StandardMessageCodec.INSTANCE.decodeMessage(message);
        messagesToDart.add(decoded);
        System.out.println("Dart <- " + channel + " " + decoded);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        handlers.put(channel, handler);
    }

    /** True once a handler listens on the channel. */
    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Sends a message from Dart; it is handled on the main thread. */
    public void sendFromDart(String channel, Object message) {
        mainHandler.post(() -> {
            System.out.println("Dart -> " + channel + " " + message);
            BinaryMessageHandler handler = handlers.get(channel);
            if (handler != null) {
                handler.onMessage(StandardMessageCodec.INSTANCE.encodeMessage(message));
            }
        });
    }

    /**
     * Runs the Dart page: creates the player platform view inside the container, then plays the
     * script file, if one is given.
     */
    public void executeDartEntrypoint(Context context, ViewGroup container, String scriptPath) throws IOException {
        PlatformViewFactory factory = engine.getPlatformViewFactory(PLAYER_VIEW_TYPE);
        if (factory != null) {
            PlatformView view = factory.create(context, views.size(), null);
            views.add(view);
            container.addView(view.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (scriptPath == null) {
            scriptDone = true;
            return;
        }
        long at = 0;
        for (String line : Files.readAllLines(Paths.get(scriptPath), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            at += Long.parseLong(parts[0]);
            Object message;
            try {
                message = toJava(new JSONObject(parts[2]));
            } catch (Exception e) {
                throw new IOException("Bad script line: " + line, e);
            }
            mainHandler.postDelayed(() -> sendFromDart(parts[1], message), at);
        }
        mainHandler.postDelayed(() -> scriptDone = true, at);
    }

    public boolean isScriptDone() {
        return scriptDone;
    }

    public void stop() {
        mainHandler.removeCallbacksAndMessages(null);
        for (PlatformView view : views) {
            view.dispose();
        }
        views.clear();
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
