/*
 * Pairs a typed, named entry with its Shop.
 */
package cn.valrorio.shop.pages.shop.common.shop_sort

import cn.valrorio.common.models.Shop

data class ShopSortItem(
    val type: String,
    val id: Long,
    val name: String,
    val shop: Shop
) {
    /**
     * Built on each read, joining type and id with a colon, e.g. "a" and 5 give "a:5".
     */
    val key: String
        get() = "$type:$id"
}
