/*
 * Undoes a keyboard-avoidance effect for one owner when its DisposableEffect is disposed.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.DisposableEffectResult

/**
 * 键盘避让效果的显式卸载句柄。
 */
internal class AvoidanceEffectDisposable(
    private val controller: CustomKeyboardAvoidanceController?,
    private val owner: Any,
    private val visibilityObserver: ((Any?, Boolean) -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        // Suppression is lifted before the pan panel and the avoidance are hidden, and the
        // observer is told false last.
        controller?.setPanSuppressed(owner, false)
        controller?.hidePanPanel(owner)
        controller?.hide(owner)
        visibilityObserver?.invoke(owner, false)
    }
}
