/*
 * Suspending action that refreshes the address list through loadAddressList with the shared states
 * and logger, doing the same work as ReturnIdAction.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

class ShopReloadIdAction(
    private val shop: MutableState<Shop>,
    private val list: MutableState<List<AddressListItem>>,
    private val loading: MutableState<Boolean>,
    private val logger: Logger
) {
    suspend operator fun invoke() {
        loadAddressList(shop, list, loading, logger)
    }
}
