/*
 * A selection: a type string with its chosen string values.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

internal data class ShareShopSelectedItem(
    val type: String,
    val value: List<String>,
)
