/*
 * Returned from a DisposableEffect so that, when the effect is disposed, the subscription with id
 * subId on "vouchers.upt" is turned off.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class VoucherUpdateSubscription(private val subId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("vouchers.upt", subId)
    }
}
