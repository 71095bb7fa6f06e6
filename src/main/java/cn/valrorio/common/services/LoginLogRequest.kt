package cn.valrorio.common.services

/**
 * 保存登录日志请求
 */
data class LoginLogRequest(
    val userId: Long,
    val info: LoginLogInfo
)
