/*
 * Unsubscribes from the "show-selected-shenpi" event when Compose disposes the effect that
 * returned this object.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_item

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

/**
 * subscriptionId is passed with the event name to EventUtil.off.
 */
class SubscriptionDisposable(private val subscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("show-selected-shenpi", subscriptionId)
    }
}
