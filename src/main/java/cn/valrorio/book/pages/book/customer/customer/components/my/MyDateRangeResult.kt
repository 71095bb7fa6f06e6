/*
 * Bundles a date type, start and end date strings, and an integer field index.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

data class MyDateRangeResult(
    val dateType: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val activeDateField: Int = 0
)
