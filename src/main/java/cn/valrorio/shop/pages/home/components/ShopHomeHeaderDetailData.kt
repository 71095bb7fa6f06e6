/*
 * Holds the scope text and identity for the shop home header.
 */
package cn.valrorio.shop.pages.home.components

data class ShopHomeHeaderDetailData(
    val scopeText: String,
    val identity: String
)
