/*
 * Carries the values a records route opens with; defaults are zero ids, index -1, a fixed type
 * label, no target, an empty callback id and flags off.
 */
package cn.valrorio.book.pages.book.customer.records

internal data class RecordsRouteState(
    val billId: Long = 0L,
    val customerId: Long = 0L,
    val index: Int = -1,
    val type: String = "新增",
    val book: RecordsBookInfo = RecordsBookInfo(),
    val target: RecordsTargetInfo? = null,
    val closed: Boolean = false,
    val callbackId: String = "",
    val carCustomerRecords: Boolean = false,
    val follow: RecordsFollowData = RecordsFollowData(),
)
