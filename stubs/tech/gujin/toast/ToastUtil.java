// Stand-in for the ToastUtil library (tech.gujin.toast), not served here: only the members the app
// calls. show works on any thread that has a Looper.
package tech.gujin.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static Context context;

    public static void initialize(Context context) {
        ToastUtil.context = context.getApplicationContext();
    }

    public static void show(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
