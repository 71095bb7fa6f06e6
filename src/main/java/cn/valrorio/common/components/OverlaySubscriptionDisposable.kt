/*
 * On disposal, unsubscribes the global keyboard-close and bottom-popup-open listeners, using the
 * two stored subscription ids.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class OverlaySubscriptionDisposable(
    private val keyboardCloseSubscriptionId: String,
    private val bottomPopupOpenSubscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("keyboard.close.global", keyboardCloseSubscriptionId)
        EventUtil.off("bottom.popup.open.global", bottomPopupOpenSubscriptionId)
    }
}
