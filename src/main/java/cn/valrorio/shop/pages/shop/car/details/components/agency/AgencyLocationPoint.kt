/*
 * Keeps lng and lat as strings rather than numbers, both blank by default.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

data class AgencyLocationPoint(
    val lng: String = "",
    val lat: String = "",
)
