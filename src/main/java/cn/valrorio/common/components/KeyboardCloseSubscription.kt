/*
 * Implements Compose's DisposableEffectResult so that disposing the effect calls EventUtil.off for
 * "keyboard.close.global" with the subscription ID given at construction.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

/**
 * 键盘关闭事件订阅类，用于管理键盘关闭事件的订阅。
 *
 * @property subscriptionId 键盘关闭事件的订阅ID。
 */
class KeyboardCloseSubscription(private val subscriptionId: String) : DisposableEffectResult {
    /**
     * 取消键盘关闭事件的订阅。
     */
    override fun dispose() {
        EventUtil.off("keyboard.close.global", subscriptionId)
    }
}
