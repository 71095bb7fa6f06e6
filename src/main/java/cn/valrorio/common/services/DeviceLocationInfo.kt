package cn.valrorio.common.services

/**
 * 设备位置信息
 */
data class DeviceLocationInfo(
    val latitude: Double,
    val longitude: Double,
    val address: String,
    val province: String,
    val city: String,
    val district: String,
    val street: String
)
