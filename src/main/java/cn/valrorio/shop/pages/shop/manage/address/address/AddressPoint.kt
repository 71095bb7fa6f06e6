/*
 * Holds a longitude and latitude pair, both defaulting to 0.0.
 */
package cn.valrorio.shop.pages.shop.manage.address.address

data class AddressPoint(
    val lng: Double = 0.0,
    val lat: Double = 0.0
)
