package cn.valrorio.book.pages.home.components

/**
 * 度量用的统计数字项。
 * @property value 数值文本
 * @property label 标签文本
 * @property startPaddingDp 起始间距（dp）
 */
internal data class StockStatMeasureItem(
    val value: String,
    val label: String,
    val startPaddingDp: Float = 0f,
)
