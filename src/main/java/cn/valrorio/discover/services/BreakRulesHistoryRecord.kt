/*
 * Describes one history entry with plate, status, user, date and result fields.
 */
package cn.valrorio.discover.services

data class BreakRulesHistoryRecord(
    val id: String = "",
    val licensePlate: String = "",
    val status: String = "",
    val user: BreakRulesHistoryUser = BreakRulesHistoryUser(),
    val date: String = "",
    val resultStatus: Int = 0,
    val resultMessage: String = "",
    val result: BreakRulesResult? = null
)
