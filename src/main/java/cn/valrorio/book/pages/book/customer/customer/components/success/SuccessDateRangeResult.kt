/*
 * Holds a date type, start and end dates as text, and an integer activeDateField.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

data class SuccessDateRangeResult(
    val dateType: String = "", val startDate: String = "", val endDate: String = "",
    val activeDateField: Int = 0
)
