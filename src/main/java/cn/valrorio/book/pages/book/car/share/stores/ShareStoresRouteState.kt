/*
 * Immutable screen state holding a valid flag, a sale status text and a bill list.
 */
package cn.valrorio.book.pages.book.car.share.stores

import cn.valrorio.common.models.Bill

/**
 * By default the state is not valid, has no bills and uses a fixed status text.
 */
internal data class ShareStoresRouteState(
    val valid:Boolean = false,
    val saleStatus:String = "库存",
    val list:List<Bill> = emptyList()
)
