/*
 * Address list entry pairing an id with a location, convertible to a nested payload map.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

data class AddressListItem(
    val id: Long = 0L,
    val location: ShopAddressLocation = ShopAddressLocation(),
) {
    fun toPayloadMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "location" to location.toPayloadMap()
    )
}
