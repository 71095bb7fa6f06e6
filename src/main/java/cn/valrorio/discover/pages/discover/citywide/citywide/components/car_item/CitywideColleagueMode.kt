package cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item

/**
 * 同事模式展示数据：[show] 为 true 时展示同事的名称、价格及单位。
 */
internal data class CitywideColleagueMode(
    val show: Boolean = false,
    val name: String = "",
    val price: String = "",
    val unit: String = ""
)
