package cn.valrorio.valrorio.util

/**
 * Unified per-navigation guard options.
 *
 * @property guardMs time-window guard threshold in milliseconds.
 * @property guardKey optional custom guard key for explicit isolation.
 * @property skipGuard whether to bypass guard checks for this call.
 */
data class RouteGuardOptions(
    val guardMs: Long = 500L,
    val guardKey: String = "",
    val skipGuard: Boolean = false
)
