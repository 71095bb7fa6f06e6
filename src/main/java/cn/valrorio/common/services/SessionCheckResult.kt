package cn.valrorio.common.services

/**
 * Outcome of a session check: valid unless the server explicitly rejects the cached session id;
 * a network failure is kept apart from a rejection.
 */
data class SessionCheckResult(
    val valid: Boolean,
    val cachedSessionId: String = "",
    val isNetworkError: Boolean = false,
)
