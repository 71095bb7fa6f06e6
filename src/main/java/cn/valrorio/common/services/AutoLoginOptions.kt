/*
 * Carries auto-login settings; command verification stays off unless a caller enables it.
 */
package cn.valrorio.common.services

data class AutoLoginOptions(
    val requireCommandVerify: Boolean = false,
)
