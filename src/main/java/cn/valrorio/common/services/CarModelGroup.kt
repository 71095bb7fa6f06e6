package cn.valrorio.common.services

/**
 * 车型分组数据类
 */
data class CarModelGroup(
    val carDate: String,
    val carList: List<CarModel>
)
