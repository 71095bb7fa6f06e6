/*
 * Converts dp values to whole pixels and reads the display size in pixels for an activity.
 */
package cn.valrorio.common.utils.MediaPicker.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {

    /**
     * dp转px，四舍五入。
     */
    public static int dp2px(Context context, float dpVal) {
        // Adding 0.5 before truncating rounds positive values: 10 dp at density 2.75 gives 27.5,
        // then 28.
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 屏幕的宽高像素。
     */
    public static DisplayMetrics getScreenPix(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }
}
