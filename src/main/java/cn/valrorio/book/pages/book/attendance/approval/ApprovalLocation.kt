/*
 * Immutable location value whose fields all default to empty or zero, so an instance can be built
 * from partial data.
 */
package cn.valrorio.book.pages.book.attendance.approval

data class ApprovalLocation(
    val address: String = "",
    val title: String = "",
    val tianditu: Map<String, Any> = emptyMap(),
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val lng: Double = 0.0,
    val lat: Double = 0.0
)
