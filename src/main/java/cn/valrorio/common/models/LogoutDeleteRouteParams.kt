/*
 * Carries a single mutable reason string, empty by default.
 */
package cn.valrorio.common.models

data class LogoutDeleteRouteParams(
    var reason: String = ""
)
