// Stand-in for XPopup's popup view (com.lxj.xpopup.core): a plain dialog showing the title.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class BasePopupView {
    private final Dialog dialog;

    public BasePopupView(Context context, String title) {
        dialog = new Dialog(context);
        // Only the title text is shown; XPopup's loading popup also shows a spinning progress
        // indicator.
        TextView text = new TextView(context);
        text.setText(title);
        text.setPadding(48, 48, 48, 48);
        dialog.setContentView(text);
        dialog.setCancelable(false);
    }

    public BasePopupView show() {
        dialog.show();
        return this;
    }

    public boolean isShow() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
