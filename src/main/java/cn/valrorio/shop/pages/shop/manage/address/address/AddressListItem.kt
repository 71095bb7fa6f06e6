/*
 * Pairs a numeric id, which defaults to 0, with a form location.
 */
package cn.valrorio.shop.pages.shop.manage.address.address

data class AddressListItem(val id: Long = 0L, val location: AddressFormLocation = AddressFormLocation())
