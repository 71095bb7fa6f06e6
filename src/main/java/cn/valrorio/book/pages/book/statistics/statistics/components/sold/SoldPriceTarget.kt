package cn.valrorio.book.pages.book.statistics.statistics.components.sold

/**
 * 单价目标对象
 */
internal data class SoldPriceTarget(
    /** 目标id */
    val userId: Long = 0,
    /** 目标名称 */
    val name: String = "",
    /** 目标图片 */
    val portrait: String = "",
)
