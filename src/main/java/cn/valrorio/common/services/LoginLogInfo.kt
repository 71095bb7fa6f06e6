package cn.valrorio.common.services

/**
 * 登录日志信息
 */
data class LoginLogInfo(
    val loginType: String,
    val loginToken: String,
    val ua: String,
    val deviceUuid: String,
    val device: LoginLogDeviceInfo,
    val location: LoginLogLocationInfo,
    val version: String,
    val time: Long
)
