/*
 * Cleanup result for a Compose disposable effect: it keeps the listener ids from three event
 * subscriptions and, on disposal, removes each id from its named event.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class AddressListDisposable(
    private val locationId: String,
    private val returnId: String,
    private val shopReloadId: String
) : DisposableEffectResult {
    // Unsubscribes the page's event listeners when it leaves composition
    override fun dispose() {
        EventUtil.off("address-list-location", locationId)
        EventUtil.off("minishop-returnShake", returnId)
        EventUtil.off("shop.data.reload", shopReloadId)
    }
}
