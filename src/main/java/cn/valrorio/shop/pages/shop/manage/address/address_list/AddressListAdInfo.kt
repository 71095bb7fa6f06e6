/*
 * Region fields of an address, each defaulting to an empty string.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

data class AddressListAdInfo(
    val province: String = "",
    val adcode: String = "",
    val city: String = "",
    val district: String = "",
)
