package cn.valrorio.common.services

/**
 * 汽车详情
 */
data class CarDetail(
    val carId: String,
    val carBrand: String,
    val carSeries: String,
    val carModel: String,
    val year: String,
    val guidePrice: Double,
    val logo: String,
    val firstImg: String,
    val imgList: List<String>,
    val params: List<Map<String, Any?>>,
    val maintains: List<Map<String, Any?>>,
    val carSystem: String? = null,
    val carMotor: String? = null,
    val carGearbox: String? = null,
    val rate: RateInfo? = null,
    val rawData: Map<String, Any?> = emptyMap()
)
