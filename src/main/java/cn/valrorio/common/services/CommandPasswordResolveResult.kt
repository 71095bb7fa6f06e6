package cn.valrorio.common.services

/**
 * Private to this file, so only code in this file can construct or read it.
 */
private data class CommandPasswordResolveResult(
    val synced: Boolean,
    val password: String
)
