/*
 * Wraps one AgencyLocationData; the default holds a blank title and blank coordinates.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

data class AgencyOilCost(
    val location: AgencyLocationData = AgencyLocationData(),
)
