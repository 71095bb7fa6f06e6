package cn.valrorio.book.pages.home.components

/** 本地新增按钮权限映射 */
internal data class BookCreatePermissionState(
    val overviewAuth: Boolean = false,
    val dailyCreate: Boolean = false,
    val carCreate: Boolean = false,
)
