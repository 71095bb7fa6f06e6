/*
 * Describes one bill change; bill defaults to null and billId to 0L.
 */
package cn.valrorio.book.services

data class DailyBillMutation(
    val type: DailyBillMutationType,
    val bill: Any? = null,
    val billId: Long = 0L
)
