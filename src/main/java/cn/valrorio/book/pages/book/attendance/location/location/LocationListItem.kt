package cn.valrorio.book.pages.book.attendance.location.location

/** POI列表数据结构。 */
internal data class LocationListItem(
    val title: String = "",
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val distance: Double = 0.0,
    val checked: Boolean = false,
    val raw: Map<String, Any?> = emptyMap()
)
