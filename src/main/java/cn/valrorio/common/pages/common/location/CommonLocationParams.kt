package cn.valrorio.common.pages.common.location

/**
 * 初始化/结果携带参数对象，承载页面行为配置。
 */
internal data class CommonLocationParams(
    /** 选中的位置，默认为北京 */
    val location: CommonLocationItem = CommonLocationItem(
        province = "北京",
        city = "北京"
    ),
    /** true 表示隐藏"全国"入口 */
    val hideNationwide: Boolean = false,
    /** 事件名 */
    val event: String = "",
    /** true 表示保留事件 */
    val retainEvent: Boolean = false,
    /** true 表示位置参数带了初始定位（非默认的北京） */
    val hasInitialLocation: Boolean = false
)
