package cn.valrorio.common.services

/**
 * 位置信息
 */
data class LoginLogLocationInfo(
    val latitude: Double,
    val longitude: Double,
    val address: String,
    val province: String,
    val city: String,
    val district: String,
    val street: String
)
