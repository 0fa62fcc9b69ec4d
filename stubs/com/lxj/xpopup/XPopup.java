// Stand-in for the XPopup library (com.lxj.xpopup), not served here: only the members the app calls.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

public class XPopup {
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public BasePopupView asLoading(String title) {
            return new BasePopupView(context, title);
        }
    }
}
