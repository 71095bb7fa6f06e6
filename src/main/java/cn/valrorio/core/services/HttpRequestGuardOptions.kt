/*
 * Carries per-request guard settings; all three fields default to absent or false.
 */
package cn.valrorio.core.services

data class HttpRequestGuardOptions(
    val guardMs: Long? = null,
    val guardKey: String? = null,
    val skipGuard: Boolean = false
)
