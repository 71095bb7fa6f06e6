/*
 * Holds one sort setting: an entry's type and id, plus its integer sort value.
 */
package cn.valrorio.shop.pages.shop.common.shop_sort

data class ShopSortConfigItem(
    val type: String,
    val id: Long,
    val sort: Int,
)
