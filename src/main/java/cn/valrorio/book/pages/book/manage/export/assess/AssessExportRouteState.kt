package cn.valrorio.book.pages.book.manage.export.assess

/** 路由校验状态 */
internal data class AssessExportRouteState(
    val bookId: Long = 0L,
    val valid: Boolean = true
)
