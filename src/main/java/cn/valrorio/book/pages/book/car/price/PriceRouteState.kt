/*
 * Gathers what a price route carries: book, bill, wholesale car, an optional target and permission
 * or visibility flags. All flags default to allowed, and closed defaults to false.
 */
package cn.valrorio.book.pages.book.car.price

internal data class PriceRouteState(
    val book: PriceBookData = PriceBookData(),
    val bill: PriceBillData = PriceBillData(),
    val wholesaleCar: WholesaleCarData = WholesaleCarData(),
    val target: PriceTargetData? = null,
    val routeRegistryBillId: Long = 0L,
    val callbackId: String = "",
    val modifyPrice: Boolean = true,
    val canModifyBasicInfo: Boolean = true,
    val canModifyInfo: Boolean = true,
    val modifyMaintenance: Boolean = true,
    val showSaleMoney: Boolean = true,
    val showPrice: Boolean = true,
    val overviewAuth: Boolean = true,
    val closed: Boolean = false,
)
