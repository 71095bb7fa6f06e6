package cn.valrorio.valrorio.util

/**
 * Options for back navigation.
 */
data class NavigateBackOptions(
    val delta: Int = 1,
    val url: String = "",
    val params: Map<String, Any> = emptyMap()
)
