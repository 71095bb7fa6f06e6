/*
 * Holds a store id, which defaults to 0 when none is given.
 */
package cn.valrorio.shop.pages.shop.stores.muti_cars

data class MutiCarsShop(
    val storeId: Long = 0,
)
