package cn.valrorio.book.pages.book.attendance.permission

/**
 * 考勤权限页使用的简化成员信息。
 */
internal data class AttendancePermissionMember(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val manager: Boolean = false,
    val role: String = "",
    val roleName: String = "",
)
