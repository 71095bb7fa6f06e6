package cn.valrorio.common.pages.common.location

import cn.valrorio.common.constants.LocationProvince

/**
 * 按字母分组的本地数据。
 */
internal data class LocationGroup(
    /** 分组字母 */
    val letter: String,
    /** 该字母下的省份列表 */
    val list: List<LocationProvince>
)
