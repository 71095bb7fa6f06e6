/*
 * Cleanup for a disposable effect: it hides the loading indicator and restores the orientation the
 * activity had before.
 */
package cn.valrorio.book.pages.book.fapiao.preview

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

internal class OrientationRestoreEffect(
    private val activity: Activity?,
    private val previousOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        // When activity is null this step is skipped, but the loading indicator is still hidden.
        activity?.requestedOrientation = previousOrientation
    }
}
