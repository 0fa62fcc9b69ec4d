// Stand-in for the Flutter embedding (not served by any registry): only the members the app calls.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
