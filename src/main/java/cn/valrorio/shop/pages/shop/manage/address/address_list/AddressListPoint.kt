/*
 * Holds one coordinate pair, longitude and latitude, both defaulting to zero.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

data class AddressListPoint(val lng: Double = 0.0, val lat: Double = 0.0)
