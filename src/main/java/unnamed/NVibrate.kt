/*
 * Vibrates the device once through the system Vibrator, choosing the call that the running Android
 * release supports.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import io.dcloud.uts.UTSAndroid

/**
 * Native side of the csjVibrate plug-in: vibrates the device once for the given milliseconds.
 */
object NVibrate {
    @JvmStatic
    fun vibrate(milliseconds: Long) {
        // With no app context or no Vibrator service, nothing vibrates and no error is raised.
        val context = UTSAndroid.getAppContext() ?: return
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        // API 26 and later take a one-shot VibrationEffect at the default amplitude, while older
        // releases use the deprecated duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(milliseconds)
        }
    }
}
