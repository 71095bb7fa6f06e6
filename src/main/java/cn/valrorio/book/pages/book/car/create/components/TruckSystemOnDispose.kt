/*
 * DisposableEffect result that, on disposal, calls the manual-input focus callback with false. It
 * reads the callback from State at that moment, so the newest lambda runs.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * [TruckSystem] 离开组合时，通知手动输入已失去焦点（回调传入 false）。
 */
class TruckSystemOnDispose(
    private val latestOnManualInputFocusChangeDelegate: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reading value here, not at construction, means a callback replaced after composition
        // still receives the final false.
        latestOnManualInputFocusChangeDelegate.value(false)
    }
}
