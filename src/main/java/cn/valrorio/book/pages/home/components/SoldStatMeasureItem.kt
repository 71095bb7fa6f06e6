package cn.valrorio.book.pages.home.components

/**
 * 用于 measure 的数值/标签文本，以及起始内边距（dp）。
 */
internal data class SoldStatMeasureItem(
    val value: String,
    val label: String,
    val startPaddingDp: Float = 0f,
)
