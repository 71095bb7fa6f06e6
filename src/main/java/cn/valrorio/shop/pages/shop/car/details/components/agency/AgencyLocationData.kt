/*
 * Pairs a title with a lng/lat point; both default to empty values.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

data class AgencyLocationData(
    val location: AgencyLocationPoint = AgencyLocationPoint(),
    val title: String = "",
)
