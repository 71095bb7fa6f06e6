/*
 * Pairs a filter type with its selected values.
 */
package cn.valrorio.shop.pages.home.components

data class ShopFilterSelectedItem(
    val type: String,
    val value: List<String>
)
