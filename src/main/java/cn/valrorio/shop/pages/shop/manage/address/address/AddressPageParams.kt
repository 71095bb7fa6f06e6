/*
 * valid has no default, so every caller must supply it; id and index default to -1.
 */
package cn.valrorio.shop.pages.shop.manage.address.address

data class AddressPageParams(
    val valid: Boolean,
    val id: Long = -1L,
    val index: Int = -1,
    val addressList: List<AddressListItem> = emptyList(),
    val location: AddressFormLocation = AddressFormLocation()
)
