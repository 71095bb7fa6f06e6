/*
 * Immutable region details, with every field defaulting to an empty string.
 */
package cn.valrorio.shop.pages.shop.manage.address.address

data class AddressAdInfo(
    val province: String = "",
    val adcode: String = "",
    val city: String = "",
    val district: String = ""
)
