/*
 * Wraps startFingerprint as a () -> Unit, so it can be passed where a plain callback is expected.
 */
package cn.valrorio.valrorio.pages.atest

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

private class StartFingerprintAction(
    private val context: Context,
    private val authLauncher: MutableState<ActivityResultLauncher<Intent>?>
) : () -> Unit {
    override fun invoke() {
        startFingerprint(context, authLauncher)
    }
}
