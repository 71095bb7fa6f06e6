/*
 * On disposal, clears pan suppression for this owner on the avoidance controller, and does nothing
 * if the controller is null.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.DisposableEffectResult

/**
 * 平移抑制效果的显式卸载句柄。
 */
internal class PanSuppressionDisposable(
    private val controller: CustomKeyboardAvoidanceController?,
    private val owner: Any
) : DisposableEffectResult {
    override fun dispose() {
        controller?.setPanSuppressed(owner, false)
    }
}
