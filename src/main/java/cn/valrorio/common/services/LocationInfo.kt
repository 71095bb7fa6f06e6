package cn.valrorio.common.services

/**
 * 位置信息
 */
data class LocationInfo(
    val latitude: Double,
    val longitude: Double,
    val address: String,
    val province: String,
    val city: String,
    val district: String,
    val street: String,
    val tianditu: Map<String, Any>
)
