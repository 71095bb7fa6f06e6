package cn.valrorio.book.pages.book.attendance.attendance.components.setting

/**
 * Attendance group summary used by settings list.
 *
 * @property groupId Attendance group id.
 * @property name Group name.
 * @property manager Manager flag.
 * @property members Group member rows.
 * @property memberCount Member count.
 * @property raw Raw map payload.
 */
internal data class SettingAttendanceGroupItem(
    val groupId: Long = 0L,
    val name: String = "",
    val manager: Boolean = false,
    val members: List<Map<String, Any?>> = emptyList(),
    val memberCount: Int = 0,
    val raw: Map<String, Any?> = emptyMap(),
)
