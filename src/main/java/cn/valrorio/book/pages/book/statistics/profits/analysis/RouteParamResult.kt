/*
 * Pairs a validity flag with route parameters, which default to an empty map.
 */
package cn.valrorio.book.pages.book.statistics.profits.analysis

internal data class RouteParamResult(
    val valid: Boolean,
    val params: Map<String, Any> = emptyMap(),
)
