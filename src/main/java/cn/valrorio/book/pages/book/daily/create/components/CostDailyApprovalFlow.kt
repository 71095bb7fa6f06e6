/*
 * Holds an approval flow's id and two names, plus a map of raw fields.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class CostDailyApprovalFlow(
    val flowId: Long = 0L,
    val flowName: String = "",
    val name: String = "",
    val raw: Map<String, Any?> = emptyMap(),
)
