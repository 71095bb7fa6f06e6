/*
 * Bundles bill, car and shop records with an isMarket flag, each defaulting to a no-argument
 * instance or false.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

data class AgencyPageParams(
    val bill: AgencyBill = AgencyBill(),
    val car: AgencyCar = AgencyCar(),
    val shop: AgencyShop = AgencyShop(),
    val isMarket: Boolean = false,
)
