/*
 * Holds the location as an untyped map; around defaults to 100, not AddressData's 50.
 */
package cn.valrorio.book.pages.book.attendance.location.location

internal data class AttendanceAddressItem(
    val location: Map<String, Any?> = emptyMap(),
    val around: Int = 100
)
