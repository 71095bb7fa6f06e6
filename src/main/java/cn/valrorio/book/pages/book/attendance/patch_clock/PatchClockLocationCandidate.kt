/*
 * Same fields as PatchClockLocation minus title; data class equality compares all six, including
 * the map.
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

data class PatchClockLocationCandidate(
    val province: String = "",
    val city: String = "",
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val tianditu: Map<String, Any> = emptyMap()
)
