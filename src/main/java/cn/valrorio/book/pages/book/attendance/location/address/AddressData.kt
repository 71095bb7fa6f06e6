/*
 * Pairs an address location with an around value that defaults to 50.
 */
package cn.valrorio.book.pages.book.attendance.location.address

internal data class AddressData(
    val location: AddressLocationData = AddressLocationData(),
    val around: Int = 50
)
