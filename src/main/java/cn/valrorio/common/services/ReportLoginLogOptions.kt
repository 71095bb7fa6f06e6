package cn.valrorio.common.services

/**
 * What a login report carries: the user, how and with which token they logged in, and how many
 * milliseconds the login took.
 */
data class ReportLoginLogOptions(
    val userId: Long,
    val loginType: String,
    val loginToken: String,
    val loginTime: Long,
)
