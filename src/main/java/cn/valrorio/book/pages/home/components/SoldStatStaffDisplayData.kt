package cn.valrorio.book.pages.home.components

/**
 * 员工行的"名字 + 数字"并行列表：
 * names[i] 和 values[i] 对应同一位员工。
 */
internal data class SoldStatStaffDisplayData(
    val names: List<String>,
    val values: List<String>,
)
