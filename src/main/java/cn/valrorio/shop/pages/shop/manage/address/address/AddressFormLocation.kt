/*
 * Holds a chosen location as text fields plus optional region and coordinate objects, which are
 * null by default; normalized returns a trimmed copy and leaves this instance unchanged.
 */
package cn.valrorio.shop.pages.shop.manage.address.address

data class AddressFormLocation(
    val province: String = "",
    val city: String = "",
    val address: String = "",
    val location: String = "",
    val adInfo: AddressAdInfo? = null,
    val title: String = "",
    val point: AddressPoint? = null
) {
    // Limits the address to its first 300 characters.
    fun normalized(): AddressFormLocation = copy(address = address.take(300))
}
