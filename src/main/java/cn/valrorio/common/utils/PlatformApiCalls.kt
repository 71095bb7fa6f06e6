/*
 * Wraps Android framework constructors and calls as @JvmStatic methods on one stateless object, so
 * Java code calls them as plain statics; each non-empty method just forwards its arguments.
 */
package cn.valrorio.common.utils

import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.media.ExifInterface
import android.media.MediaRecorder
import android.os.Handler
import android.view.WindowManager
import android.app.Activity
import java.io.File
import java.io.IOException
import java.io.InputStream

object PlatformApiCalls {
    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel =
        NotificationChannel(id, name, importance)

    /**
     * Uses the overload taking flags, which carry export flags such as RECEIVER_EXPORTED; returns
     * a matching sticky broadcast or null.
     */
    @JvmStatic
    fun registerReceiver(
        activity: Activity,
        receiver: BroadcastReceiver?,
        filter: IntentFilter,
        permission: String?,
        handler: Handler?,
        flags: Int,
    ): Intent? = activity.registerReceiver(receiver, filter, permission, handler, flags)

    @JvmStatic
    fun newTypefaceBuilder(file: File): Typeface.Builder = Typeface.Builder(file)

    /**
     * Reading EXIF headers from stream can throw IOException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newExifInterface(stream: InputStream): ExifInterface = ExifInterface(stream)

    /**
     * This Context constructor needs API 31 or later.
     */
    @JvmStatic
    fun newMediaRecorder(context: Context): MediaRecorder = MediaRecorder(context)

    // Has no effect.
    @JvmStatic
    fun noOp() {}

    /**
     * Takes a LAYOUT_IN_DISPLAY_CUTOUT_MODE_* constant; it applies only once params reach the
     * window.
     */
    @JvmStatic
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    // Has no effect.
    @JvmStatic
    fun noOpSecond() {}

    // Has no effect.
    @JvmStatic
    fun noOpThird() {}
}
