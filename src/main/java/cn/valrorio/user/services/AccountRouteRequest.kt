package cn.valrorio.user.services

/**
 * A named account-module route together with its parameters, carried as live values.
 */
data class AccountRouteRequest(
    val name: String,
    val params: Map<String, Any?> = emptyMap(),
)
