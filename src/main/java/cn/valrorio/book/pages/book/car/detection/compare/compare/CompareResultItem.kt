package cn.valrorio.book.pages.book.car.detection.compare.compare

/**
 * 对比结果模块（分类）
 */
data class CompareResultItem(
    val type: String = "", //	不同data  相同same
    val name: String = "", //	模块名称  功能
    val status: String = "t",  //功能状态(是否检测) f否, t是
    val statusColor: CompareStatusColor = CompareStatusColor.None,
    val items: List<CompareEntry> = emptyList()
)
