/*
 * Carries a shop's store id, which defaults to 0 when absent.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

data class InfoShop(
    val storeId: Long = 0,
)
