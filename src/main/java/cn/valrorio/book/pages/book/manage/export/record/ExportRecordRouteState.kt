package cn.valrorio.book.pages.book.manage.export.record

/**
 * 路由参数收敛后的本地状态。
 */
internal data class ExportRecordRouteState(
    val bookId: Long = 0L,
    val type: String = "",
    val valid: Boolean = true,
)
