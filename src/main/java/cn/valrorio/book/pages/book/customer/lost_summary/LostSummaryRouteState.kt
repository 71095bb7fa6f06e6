/*
 * Default-filled state for the lost summary page; a default instance has valid false and
 * customerId zero.
 */
package cn.valrorio.book.pages.book.customer.lost_summary

data class LostSummaryRouteState(
    val callbackId: String = "",
    val customerId: Long = 0L,
    val lostReason: String = "",
    val lostSummary: String = "",
    val toApprove: Boolean = false,
    val valid: Boolean = false
)
