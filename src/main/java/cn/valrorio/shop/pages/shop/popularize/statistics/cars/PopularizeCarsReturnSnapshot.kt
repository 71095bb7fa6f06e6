package cn.valrorio.shop.pages.shop.popularize.statistics.cars

/**
 * 返回推广页时需要同时恢复的页面状态快照。
 */
internal data class PopularizeCarsReturnSnapshot(
    val state: PopularizeCarsState,
    val listIndex: Int,
    val listOffset: Int
)
