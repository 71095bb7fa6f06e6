package cn.valrorio.book.pages.book.car.detection.compare.details

/**
 * 检测对比详情 - 评定对比模块（分类）
 */
data class CompareDetailItem(
    val type: String = "", //	不同data  相同same
    val name: String = "", //	模块名称  功能
    val status: String = "",  // 功能状态(是否检测) f否, t是
    val color: String = "",   //状态颜色 (status//t状态色)  f不同  t相同
    val items: List<DetailsCompareEntry> = emptyList()
)
