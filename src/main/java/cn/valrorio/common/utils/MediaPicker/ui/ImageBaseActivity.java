/*
 * Base activity for picker screens that lays content out edge to edge behind a transparent status
 * bar and builds a coloured top bar that reaches under it. onCreate sets the immersive window
 * flags, creates the tint manager with tinting off, and clears the light-status-bar flag so status
 * icons draw light. Subclasses pass their top bar view to applyTopBarWindowInsets. This pads the
 * bar by the status bar height, sets its height to bar height plus that inset, and inserts two
 * tagged background views (a status strip and a content strip) that later inset passes find and
 * resize instead of re-adding. The ImagePicker singleton's state is written to and read back from
 * the activity's saved-instance Bundle.
 */
package cn.valrorio.common.utils.MediaPicker.ui;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cn.valrorio.common.utils.MediaPicker.ImagePicker;
import cn.valrorio.common.utils.MediaPicker.util.Utils;
import cn.valrorio.common.utils.MediaPicker.view.SystemBarTintManager;

/**
 * Base activity that applies the status bar and top bar styling.
 */

public class ImageBaseActivity extends AppCompatActivity {

    /**
     * Tags let findViewWithTag locate the injected background views, so repeated inset passes
     * reuse them instead of stacking duplicates.
     */
    private static final String TAG_STATUS_BAR_BACKGROUND = "image_picker_status_bar_background";
    private static final String TAG_TOP_BAR_BACKGROUND = "image_picker_top_bar_background";
    /**
     * Null until onCreate runs; applyPickerStatusBarColor checks for this.
     */
    protected SystemBarTintManager tintManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyImmersiveStatusBar();
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(false);
        applyPickerStatusBarColor();

    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS as a bitmask on a copy of the window attributes; the
     * change only takes effect once setAttributes is called.
     */
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    //check if the permission is granted
    public boolean checkPermission(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Defaults to a 48dp bar.
     */
    protected void applyTopBarWindowInsets(final View view) {
        applyTopBarWindowInsets(view, 48);
    }

    protected void applyTopBarWindowInsets(final View view, final int barHeightDp) {
        if (view == null) {
            return;
        }
        // The bar is laid out first with the platform status_bar_height dimen, so it has its full
        // height before the first inset dispatch reaches the listener.
        applyPickerStatusBarColor();
        view.setBackgroundResource(cn.valrorio.common.R.color.ip_color_top_bar);
        applyTopBarInset(view, getFallbackStatusBarHeight(), barHeightDp);
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View target, WindowInsetsCompat insets) {
                // shouldPadTopBarForStatusBar always returns true, so the reported status bar top
                // inset is used. When that inset is 0, the platform dimen is used in its place.
                int statusBarHeight = shouldPadTopBarForStatusBar()
                        ? insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                        : 0;
                if (statusBarHeight <= 0 && shouldPadTopBarForStatusBar()) {
                    statusBarHeight = getFallbackStatusBarHeight();
                }
                applyTopBarInset(target, statusBarHeight, barHeightDp);
                // Insets are returned unconsumed so the view's children still receive them.
                return insets;
            }
        });
        // Requests an inset dispatch so the listener runs even when insets were already applied to
        // the window.
        ViewCompat.requestApplyInsets(view);
    }

    private int getFallbackStatusBarHeight() {
        // getIdentifier returns 0 when the platform dimen is absent; the height is then 0, and no
        // padding or status strip is shown.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId <= 0) {
            return 0;
        }
        return getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Negative heights are clamped to 0. For example, with a 24px status inset and dp2px giving
     * 96px for the bar, the top padding becomes 24 and the layout height 120. Height is left
     * unchanged while the view has no layout params.
     */
    private void applyTopBarInset(View view, int statusBarHeight, int barHeightDp) {
        ensureTopBarStatusBackground(view, statusBarHeight);
        ensureTopBarContentBackground(view, statusBarHeight, barHeightDp);
        view.setPadding(view.getPaddingLeft(), Math.max(statusBarHeight, 0), view.getPaddingRight(), view.getPaddingBottom());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int targetHeight = Utils.dp2px(this, barHeightDp) + Math.max(statusBarHeight, 0);
        // Writes back only on change, so repeated inset passes don't request a fresh layout each
        // time.
        if (params != null && params.height != targetHeight) {
            params.height = targetHeight;
            view.setLayoutParams(params);
        }
    }

    /**
     * Only ViewGroups get the injected strips; a plain View gets only the padding, height and
     * background set by its callers.
     */
    private void ensureTopBarStatusBackground(View view, int statusBarHeightPx) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup container = (ViewGroup) view;
        View statusBarBackground = container.findViewWithTag(TAG_STATUS_BAR_BACKGROUND);
        if (statusBarBackground == null) {
            statusBarBackground = new View(this);
            statusBarBackground.setTag(TAG_STATUS_BAR_BACKGROUND);
            statusBarBackground.setBackgroundResource(cn.valrorio.common.R.color.ip_color_primary_dark);
            statusBarBackground.setClickable(false);
            if (container instanceof RelativeLayout) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(statusBarHeightPx, 0));
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                // Index 0 puts the strip first in child order, so it draws beneath the bar's
                // existing children. ALIGN_PARENT_TOP pins it to the top of a RelativeLayout.
                container.addView(statusBarBackground, 0, params);
            } else {
                container.addView(statusBarBackground, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(statusBarHeightPx, 0)));
            }
        }
        ViewGroup.LayoutParams params = statusBarBackground.getLayoutParams();
        int targetHeight = Math.max(statusBarHeightPx, 0);
        if (params != null && params.height != targetHeight) {
            params.height = targetHeight;
            statusBarBackground.setLayoutParams(params);
        }
        // At height 0 the strip is GONE rather than kept as an empty view.
        statusBarBackground.setVisibility(targetHeight > 0 ? View.VISIBLE : View.GONE);
    }

    private void ensureTopBarContentBackground(View view, int statusBarHeightPx, int barHeightDp) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup container = (ViewGroup) view;
        View contentBackground = container.findViewWithTag(TAG_TOP_BAR_BACKGROUND);
        int contentHeightPx = Utils.dp2px(this, barHeightDp);
        if (contentBackground == null) {
            contentBackground = new View(this);
            contentBackground.setTag(TAG_TOP_BAR_BACKGROUND);
            contentBackground.setBackgroundResource(cn.valrorio.common.R.color.ip_color_top_bar);
            contentBackground.setClickable(false);
            if (container instanceof RelativeLayout) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, contentHeightPx);
                // The top margin places the content strip just under the status strip.
                params.topMargin = Math.max(statusBarHeightPx, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                container.addView(contentBackground, 0, params);
            } else {
                container.addView(contentBackground, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, contentHeightPx));
            }
        }
        ViewGroup.LayoutParams params = contentBackground.getLayoutParams();
        if (params != null && params.height != contentHeightPx) {
            params.height = contentHeightPx;
            contentBackground.setLayoutParams(params);
        }
        // The top margin is kept equal to the current status inset whenever the strip's params
        // support margins, so it follows later inset changes.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            int targetTopMargin = Math.max(statusBarHeightPx, 0);
            if (marginParams.topMargin != targetTopMargin) {
                marginParams.topMargin = targetTopMargin;
                contentBackground.setLayoutParams(marginParams);
            }
        }
    }

    /**
     * Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR with a bitwise AND-NOT leaves every other
     * visibility flag as it was and gives light status icons over the dark strip.
     */
    protected void applyPickerStatusBarColor() {
        if (tintManager != null) {
            tintManager.setStatusBarTintResource(cn.valrorio.common.R.color.ip_color_primary_dark);
        }
        applyImmersiveStatusBar();
        int currentVisibility = getWindow().getDecorView().getSystemUiVisibility();
        int updatedVisibility = currentVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(updatedVisibility);
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, and the translucent flag cleared, for
     * setStatusBarColor to take effect. LAYOUT_STABLE plus LAYOUT_FULLSCREEN lets content draw
     * under the now transparent status bar.
     */
    private void applyImmersiveStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decorView = window.getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(visibility);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Always true, so both inset paths always pad for the status bar.
     */
    private boolean shouldPadTopBarForStatusBar() {
        return true;
    }

    /**
     * The argument is passed straight to setNavigationBarColor. On API 26 and above the
     * light-navigation-bar flag is cleared, and on API 29 and above contrast enforcement is turned
     * off so no scrim is drawn over the colour.
     */
    protected void applyPickerNavigationBarColor(int colorResId) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(colorResId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int visibility = getWindow().getDecorView().getSystemUiVisibility();
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    public void showToast(String text) {
        // Uses the application context, so the toast is not tied to this activity's window.
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores picker state after the framework restores view state, reading from the same
        // Bundle that onSaveInstanceState filled.
        ImagePicker.getInstance().restoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the picker's state into the same Bundle so it survives activity recreation.
        ImagePicker.getInstance().saveInstanceState(outState);
    }
}
