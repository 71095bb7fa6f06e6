/*
 * Builds a FileProvider authority by appending a fixed suffix to the app's package name.
 */
package cn.valrorio.common.utils.MediaPicker.util;

import android.content.Context;

public class ProviderUtil {
    public static String getFileProviderName(Context context) {
        return context.getPackageName() + ".imagepicker.provider";
    }
}
