package cn.valrorio.book.pages.book.manage.export.attendance

/** 路由校验状态 */
internal data class AttendanceExportRouteState(
    val bookId: Long = 0L,
    val valid: Boolean = true
)
