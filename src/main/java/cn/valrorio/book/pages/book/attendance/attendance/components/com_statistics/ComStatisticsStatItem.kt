package cn.valrorio.book.pages.book.attendance.attendance.components.com_statistics

/**
 * 统计系列的单项
 * ## 参数注释
 *  @param label 显示文字
 *  @param value 值
 *  @param detailType 点击后弹窗类型
 */
data class ComStatisticsStatItem(
    val label: String,
    val value: Int,
    val detailType: String,
)
