/*
 * Immutable two-date picker state; each field has a default, so an empty constructor works.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

data class DatePickerBothState(
    val tabType: Int = 0,
    val dateType: String = "库存车辆",
    val startDate: String = "",
    val endDate: String = "",
    val activeDateField: Int = 0,
    val renderKey: Int = 0,
)
