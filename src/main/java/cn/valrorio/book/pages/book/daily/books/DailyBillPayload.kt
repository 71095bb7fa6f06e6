/*
 * Holds a bill id plus start and end date strings.
 */
package cn.valrorio.book.pages.book.daily.books

internal data class DailyBillPayload(
    val billId: Long = 0L,
    val startDate: String = "",
    val endDate: String = "",
)
