/*
 * Compose dispose result that unsubscribes one "customer-approver" event listener by its id, then
 * hides the loading indicator.
 */
package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

private class ApproverEventDisposable(
    private val subscriptionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("customer-approver", subscriptionId)
        Uni.hideLoading()
    }
}
