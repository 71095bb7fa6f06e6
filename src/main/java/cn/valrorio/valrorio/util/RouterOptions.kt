/*
 * Immutable navigation request: the target url, a parameter map that defaults to empty, and an
 * animated flag that defaults to true.
 */
package cn.valrorio.valrorio.util

data class RouterOptions(
    val url: String,
    val params: Map<String, Any?> = emptyMap(),
    val animated: Boolean = true
)
