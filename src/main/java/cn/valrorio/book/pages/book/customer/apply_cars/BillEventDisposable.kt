/*
 * When Compose disposes the effect that returned this object, it removes subscriptionId from the
 * billCallbackId event through EventUtil.
 */
package cn.valrorio.book.pages.book.customer.apply_cars

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class BillEventDisposable(
    private val billCallbackId: String,
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(billCallbackId, subscriptionId)
    }
}
