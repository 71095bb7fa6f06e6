/*
 * Effect disposal result that unregisters the sharebills-list event listener for subscriptionId
 * when the DisposableEffect is disposed.
 */
package cn.valrorio.book.pages.book.car.share.bills.bills

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class ShareBillsListSubscription(
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("sharebills-list", subscriptionId)
    }
}
