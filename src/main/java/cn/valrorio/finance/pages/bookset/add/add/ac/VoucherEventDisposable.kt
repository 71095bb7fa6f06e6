/*
 * Implements DisposableEffectResult so that a DisposableEffect can return it, removing two event
 * subscriptions when the effect ends. Each event name stays paired with its own subscription id.
 */
package cn.valrorio.finance.pages.bookset.add.add.ac

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class VoucherEventDisposable(
    private val voucherAcEvent: String,
    private val acSubscriptionId: String,
    private val voucherCarEvent: String,
    private val carSubscriptionId: String
) : DisposableEffectResult {
    /**
     * This runs when the effect leaves composition or its keys change. The account subscription is
     * turned off before the car one.
     */
    override fun dispose() {
        EventUtil.off(voucherAcEvent, acSubscriptionId)
        EventUtil.off(voucherCarEvent, carSubscriptionId)
    }
}
