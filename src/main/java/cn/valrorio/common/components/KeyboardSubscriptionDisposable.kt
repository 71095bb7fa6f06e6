/*
 * Used as a Compose DisposableEffect result, it removes one subscription to the global
 * keyboard-close event when disposed.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class KeyboardSubscriptionDisposable(private val subscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("keyboard.close.global", subscriptionId)
    }
}
