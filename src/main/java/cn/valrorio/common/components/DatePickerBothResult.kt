/*
 * Holds the confirmed start and end date strings along with the chosen date type.
 */
package cn.valrorio.common.components

data class DatePickerBothResult(
    val startDate: String,
    val endDate: String,
    val dateType: String
)
