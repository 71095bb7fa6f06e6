/*
 * Pairs a ShareShopCarsState with a list index and offset, visible only within this module.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

internal data class ShareShopCarsReturnSnapshot(
    val state: ShareShopCarsState,
    val listIndex: Int,
    val listOffset: Int
)
