/*
 * Location record of names, address, coordinates and an untyped map; every field has a default
 * value.
 */
package cn.valrorio.book.pages.book.attendance.location.tianditu

data class TiandituMapLocationInfo(
    val province: String = "",
    val city: String = "",
    val title: String = "",
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val tianditu: Map<String, Any?> = emptyMap(),
)
