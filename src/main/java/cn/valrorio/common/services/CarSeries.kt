package cn.valrorio.common.services

/**
 * 车系（车型）
 */
data class CarSeries(
    val cheXiId: String,
    val cheXi: String,
    val remark: String? = null,
    val rawData: Map<String, Any?> = emptyMap()
)
