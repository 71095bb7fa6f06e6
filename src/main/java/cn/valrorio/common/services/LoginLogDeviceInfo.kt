package cn.valrorio.common.services

/**
 * 设备信息
 */
data class LoginLogDeviceInfo(
    val version: String,
    val deviceId: String,
    val platform: String,
    val system: String,
    val model: String,
    val brand: String
)
