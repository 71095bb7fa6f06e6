package cn.valrorio.book.pages.book.attendance.location.location

/**
 * 定位位置信息。
 */
internal data class MapLocationInfo(
    val province: String = "",
    val city: String = "",
    val title: String = "",
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,

    val tianditu: Map<String, Any?> = emptyMap()
)
