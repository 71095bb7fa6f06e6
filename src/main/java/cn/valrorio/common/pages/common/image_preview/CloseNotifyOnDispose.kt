/*
 * Serves as a DisposableEffect's cleanup. On dispose it passes the shared closeNotified state and
 * the route params to notifyCloseOnce.
 */
package cn.valrorio.common.pages.common.image_preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class CloseNotifyOnDispose(
    private val closeNotified: MutableState<Boolean>,
    private val routeParams: CommonImagePreviewParams,
) : DisposableEffectResult {
    override fun dispose() {
        notifyCloseOnce(
            closed = closeNotified,
            params = routeParams,
        )
    }
}
