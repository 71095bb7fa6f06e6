package cn.valrorio.book.pages.book.recycle

/**
 * 金额信息
 */
data class RecycleMoneyInfo(
    val name: String = "",
    val value: Double = 0.0
)
