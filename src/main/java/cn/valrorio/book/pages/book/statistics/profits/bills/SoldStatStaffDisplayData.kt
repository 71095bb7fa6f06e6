/*
 * Carries staff display data as two string lists, one of names and one of values.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

internal data class SoldStatStaffDisplayData(
    val names: List<String>,
    val values: List<String>
)
