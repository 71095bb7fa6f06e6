/*
 * On disposal, unsubscribes the stored subscription id from the global keyboard-close event.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

/**
 * 键盘面板关闭事件订阅的显式卸载句柄。
 */
internal class PanelSubscriptionDisposable(
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("keyboard.close.global", subscriptionId)
    }
}
