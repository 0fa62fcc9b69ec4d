/*
 * Base activity that fixes the setup order for subclasses. onCreate sets the layout, then calls
 * attachView, initStatusBar, initViewIds, initView, initCache (its exceptions ignored), initData
 * and initListener, and registers with EventBus when useEventBus is true. onDestroy unregisters it
 * again. The class also provides a reusable loading popup and filters touches: multi-finger events
 * are dropped unless useMorePoints, and a tap outside a focused EditText hides the keyboard.
 */
package com.brinovik.imatrix.imatrix_flutter.base;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.brinovik.imatrix.imatrix_flutter.util.StatusBarUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends AppCompatActivity {

    private BasePopupView loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Removing this saved key keeps the fragment state stored under it out of the bundle that
        // super.onCreate receives.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        // The layout is set before initViewIds, so subclasses' findViewById calls find the
        // inflated views.
        setContentView(getLayout());
        attachView();
        initStatusBar();
        initViewIds();
        initView();
        // Any exception from initCache is ignored, so setup continues with initData.
        try {
            initCache();
        } catch (Exception e) {

        }
        initData(savedInstanceState);
        initListener();
        if (useEventBus()) {
            EventBus.getDefault().register(this);
        }

    }

    public void initStatusBar() {
        StatusBarUtils.setWindowStatusBarDefaultColor(this);
    }

    /**
     * 初始化缓存
     */
    public void initCache() {
    }

    /**
     * attach的view
     */
    public void attachView() {

    }

    /**
     * 设置layout
     */
    public abstract int getLayout();

    /**
     * 初始化view
     */
    public abstract void initViewIds();

    /**
     * 初始化view
     */
    public abstract void initView();

    /**
     * 初始化data
     */
    public abstract void initData(Bundle savedInstanceState);

    /**
     * 初始化绑定事件
     */
    public void initListener() {
    }

    /**
     * 使用eventbus
     */
    public boolean useEventBus() {
        return false;
    }

    public void showProcess() {
        // The popup is built once on first use; later calls show the same instance again.
        if (loadingDialog == null) {
            loadingDialog = new XPopup.Builder(this).asLoading("正在加载中").show();
        } else {
            loadingDialog.show();
        }
    }

    public void dismissProcess() {
        if (loadingDialog != null && loadingDialog.isShow()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 是否使用多指触控
     */
    public boolean useMorePoints() {
        return false;
    }

    /**
     * 用户使用隐藏系统软键盘
     */
    public boolean useHiddenSoftInput() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Returning true consumes the event, so a touch with two or more pointers reaches no view.
        if (!useMorePoints() && ev.getPointerCount() > 1) {
            return true;
        }

        if (useHiddenSoftInput()) {
            // Only on ACTION_DOWN: if the focused view is an EditText and the touch lies outside
            // it, the keyboard is hidden and focus cleared, then the event is dispatched normally.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (isShouldHideInput(v, ev)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    v.clearFocus();
                }
                return super.dispatchTouchEvent(ev);
            }
            // 必不可少，否则所有的组件都不会有TouchEvent了
            try {
                // Other actions go straight to the window, and if no view consumes them the
                // activity's onTouchEvent decides.
                if (getWindow().superDispatchTouchEvent(ev)) {
                    return true;
                }
            } catch (Exception e) {

            }
            return onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean isShouldHideInput(View v, MotionEvent event) {
        if ((v instanceof EditText)) {
            // Compares the EditText's window location with the event's X and Y. For example, a
            // field at (100,200) sized 300x80 keeps the keyboard for a touch at (150,250) but
            // hides it for (50,250). Points exactly on an edge count as outside.
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        // A focused view that is not an EditText, or no focused view at all, never hides the
        // keyboard.
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in onCreate, so useEventBus must return the same value both
        // times.
        if (useEventBus()) {
            EventBus.getDefault().unregister(this);
        }
    }
}
