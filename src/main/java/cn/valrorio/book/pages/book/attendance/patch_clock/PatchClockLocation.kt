/*
 * Immutable place record whose defaults let the no-argument constructor yield blank strings, 0.0
 * coordinates and an empty map.
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

data class PatchClockLocation(
    val province: String = "",
    val city: String = "",
    val title: String = "",
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val tianditu: Map<String, Any> = emptyMap()
)
