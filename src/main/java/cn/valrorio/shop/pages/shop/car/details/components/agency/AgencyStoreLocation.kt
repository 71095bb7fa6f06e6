/*
 * Address record nesting AgencyLocationData; every field defaults, so construction needs no
 * arguments.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

data class AgencyStoreLocation(
    val address: String = "",
    val province: String = "",
    val city: String = "",
    val location: AgencyLocationData = AgencyLocationData()
)
