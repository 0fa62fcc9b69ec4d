// Stand-in for the Flutter embedding's activity (not served by any registry): creates the engine,
// lets the subclass configure it, then runs the Dart side, whose platform views go into this
// activity's content view. The Dart script file comes from the system property flutter.script.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.IOException;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        try {
            flutterEngine.getDartExecutor().executeDartEntrypoint(this, container, System.getProperty("flutter.script"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }
}
