/*
 * Suspending action that turns a raw event payload into a shop address location, then passes it
 * with the shared shop, list and loading states to addLocation.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

class AddLocationAction(
    private val payload: Any?,
    private val shop: MutableState<Shop>,
    private val list: MutableState<List<AddressListItem>>,
    private val loading: MutableState<Boolean>,
    private val logger: Logger
) {
    suspend operator fun invoke() {
        val location = toShopAddressLocation(payload)
        addLocation(shop, list, loading, logger, location)
    }
}
