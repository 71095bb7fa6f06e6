/*
 * Releases an animated mask's keyboard avoidance for one owner when its effect is disposed: it
 * hides the pan panel, then the avoidance, then reports the owner hidden.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.DisposableEffectResult

/**
 * 动画态遮罩的显式卸载句柄。
 */
internal class AnimatedAvoidanceDisposable(
    private val controller: CustomKeyboardAvoidanceController?,
    private val owner: Any,
    private val visibilityObserver: ((Any?, Boolean) -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        controller?.hidePanPanel(owner)
        controller?.hide(owner)
        visibilityObserver?.invoke(owner, false)
    }
}
