/*
 * Holds one snapshot of a date-time picker's columns: for each column, a list of numeric values, a
 * list of display strings and a selected index. As an immutable data class, it changes only by
 * building a new instance, for example with copy().
 */
package cn.valrorio.common.components

/**
 * Every list defaults to empty and every index to 0.
 */
internal data class DateTimePickerColumns(
    val yearValues: List<Int> = emptyList(),
    val monthValues: List<Int> = emptyList(),
    val dayValues: List<Int> = emptyList(),
    val dateValues: List<Long> = emptyList(),
    val hourValues: List<Int> = emptyList(),
    val minuteValues: List<Int> = emptyList(),
    val secondValues: List<Int> = emptyList(),
    val yearOptions: List<String> = emptyList(),
    val monthOptions: List<String> = emptyList(),
    val dayOptions: List<String> = emptyList(),
    val dateOptions: List<String> = emptyList(),
    val hourOptions: List<String> = emptyList(),
    val minuteOptions: List<String> = emptyList(),
    val secondOptions: List<String> = emptyList(),
    val selectedYearIndex: Int = 0,
    val selectedMonthIndex: Int = 0,
    val selectedDayIndex: Int = 0,
    val selectedDateIndex: Int = 0,
    val selectedHourIndex: Int = 0,
    val selectedMinuteIndex: Int = 0,
    val selectedSecondIndex: Int = 0
)
