package cn.valrorio.common.pages.common.location

/**
 * 选中的省城市对象
 */
internal data class CommonLocationItem(
    /** 省份名称 */
    val province: String,
    /** 城市名称 */
    val city: String
)
