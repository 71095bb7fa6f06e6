package cn.valrorio.common.services

/**
 * Built by AuthService when it resolves the command password; synced tells whether it came from the server.
 */
internal data class CommandPasswordResolveResult(
    val synced: Boolean,
    val password: String
)
