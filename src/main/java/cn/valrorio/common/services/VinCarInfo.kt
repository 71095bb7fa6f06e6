package cn.valrorio.common.services

/**
 * VIN 车辆信息
 */
data class VinCarInfo(
    val carId: String = "",
    val carBrand: String = "",
    val carSeries: String = "",
    val carModel: String = "",
    val year: String = "",
    val carBrandId: String = "",
    val carSeriesId: String = "",
    val carModelId: String = "",
    val guidePrice: String = "",
    val logo: String = "",
    val rawData: Map<String, Any?> = emptyMap()
)
