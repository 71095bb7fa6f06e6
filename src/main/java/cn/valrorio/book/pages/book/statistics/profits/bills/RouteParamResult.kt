/*
 * Pairs a validity flag with named values; params defaults to an empty map.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

data class RouteParamResult(val valid: Boolean, val params: Map<String, Any> = emptyMap())
