package cn.valrorio.common.services

/**
 * 车系分组（按车厂分组）
 */
data class CarSeriesGroup(
    val changShang: String,
    val seriesList: List<CarSeries>
)
