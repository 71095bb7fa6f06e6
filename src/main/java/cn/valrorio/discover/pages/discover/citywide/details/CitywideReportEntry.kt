package cn.valrorio.discover.pages.discover.citywide.details

/**
 * 报告入口项。
 *
 * 只依赖：
 * - 一个图标资源
 * - 一个标题
 * - 一个点击回调
 */
internal data class CitywideReportEntry(
    val icon: Int,
    val title: String,
    val onClick: () -> Unit
)
