/*
 * Suspending action that reloads the address list by passing the shared shop, list and loading
 * states and the logger to loadAddressList.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

class ReturnIdAction(
    private val shop: MutableState<Shop>,
    private val list: MutableState<List<AddressListItem>>,
    private val loading: MutableState<Boolean>,
    private val logger: Logger
) {
    suspend operator fun invoke() {
        loadAddressList(shop, list, loading, logger)
    }
}
