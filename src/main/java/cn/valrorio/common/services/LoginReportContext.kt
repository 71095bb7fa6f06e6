/*
 * Holds the login type, token and start time captured for one login report.
 */
package cn.valrorio.common.services

internal data class LoginReportContext(
    val loginType: String,
    val loginToken: String,
    val loginStartTime: Long
)
