package cn.valrorio.valrorio.util

/**
 * Route-name based navigation options.
 */
data class NavigateNameOptions(
    val name: String,
    val params: Map<String, Any?> = emptyMap(),
    val animated: Boolean = true
)
