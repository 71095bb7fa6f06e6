/*
 * Owner of a source shop, nested in SourceShopRecord, with only a phone kept.
 */
package cn.valrorio.shop.pages.shop.car.share.stock

data class SourceShopOwner(
    val phone: String = "",
)
