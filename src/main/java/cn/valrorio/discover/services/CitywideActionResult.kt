package cn.valrorio.discover.services

/**
 * Carries a citywide action's success flag, message and returned data map.
 */
data class CitywideActionResult(
    val success: Boolean = false,
    val message: String = "",
    val data: Map<String, Any?> = emptyMap()
)
