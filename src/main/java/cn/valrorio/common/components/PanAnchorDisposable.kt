/*
 * Removes an owner's pan anchor from the avoidance controller when its composition effect is
 * disposed, and does nothing when the controller is null.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.DisposableEffectResult

/**
 * Composition 区域注册的 Pan 锚点清理器。
 */
class PanAnchorDisposable(
    private val avoidanceController: CustomKeyboardAvoidanceController?,
    private val panOwner: Any
) : DisposableEffectResult {
    override fun dispose() {
        // 注销当前 owner 的锚点
        avoidanceController?.unregisterFocusedPanAnchor(panOwner)
    }
}
