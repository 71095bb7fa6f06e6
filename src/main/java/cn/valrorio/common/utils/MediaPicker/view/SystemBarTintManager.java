/*
 * Adds a hidden, full-width view to the activity's decor view, as tall as the platform's
 * status_bar_height dimen (0 when that dimen is not found). setStatusBarTintEnabled shows or hides
 * it, and setStatusBarTintResource fills it with a colour resource.
 */
package cn.valrorio.common.utils.MediaPicker.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * 在状态栏下方铺一条着色的视图（窗口透明状态栏时用作状态栏背景）。
 */
public class SystemBarTintManager {

    private final View statusBarTintView;

    public SystemBarTintManager(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        statusBarTintView = new View(activity);
        statusBarTintView.setVisibility(View.GONE);
        // The view is added in the constructor, so each new instance adds another view to the same
        // decor.
        decorView.addView(statusBarTintView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarTintResource(int res) {
        statusBarTintView.setBackgroundColor(ContextCompat.getColor(statusBarTintView.getContext(), res));
    }
}
