/*
 * Outcome of a query: success flag, optional result, message.
 */
package cn.valrorio.discover.services

data class BreakRulesQueryResult(
    val success: Boolean,
    val result: BreakRulesResult? = null,
    val message: String = "",
)
