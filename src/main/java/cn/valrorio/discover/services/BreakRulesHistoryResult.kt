/*
 * Holds one page of history records with a success flag and a message.
 */
package cn.valrorio.discover.services

data class BreakRulesHistoryResult(
    val success: Boolean,
    val records: List<BreakRulesHistoryRecord> = emptyList(),
    val isLastPage: Boolean = true,
    val message: String = ""
)
