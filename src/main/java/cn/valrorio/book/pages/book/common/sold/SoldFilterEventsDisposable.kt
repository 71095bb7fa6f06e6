/*
 * Unregisters five event subscriptions when disposed, calling EventUtil.off for each event name
 * paired with its subscription key.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

/**
 * Implementing DisposableEffectResult lets this object be returned from a Compose
 * DisposableEffect, so dispose runs when the effect leaves composition or its keys change.
 */
class SoldFilterEventsDisposable(
    private val getcarEvent: String,
    private val getcarSubscription: String,
    private val saleEvent: String,
    private val saleSubscription: String,
    private val sortEvent: String,
    private val sortSubscription: String,
    private val filterEvent: String,
    private val filterSubscription: String,
    private val profitEvent: String,
    private val profitSubscription: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(getcarEvent, getcarSubscription)
        EventUtil.off(saleEvent, saleSubscription)
        EventUtil.off(sortEvent, sortSubscription)
        EventUtil.off(filterEvent, filterSubscription)
        EventUtil.off(profitEvent, profitSubscription)
    }
}
