/*
 * Value for one place; every field defaults to empty text, 0.0 or an empty map, so it can be built
 * with no arguments.
 */
package cn.valrorio.book.pages.book.attendance.location.address

internal data class AddressLocationData(
    val title: String = "",
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val lng: Double = 0.0,
    val lat: Double = 0.0,
    val tianditu: Map<String, Any?> = emptyMap()
)
