package cn.valrorio.book.pages.book.attendance.location.tianditu

/**
 * 考勤地址结构（天地图）。
 * location：定位信息，around：范围。
 */
internal data class TiandituAttendanceAddressItem(
    val location: Map<String, Any?> = emptyMap(),
    val around: Int = 200
)
