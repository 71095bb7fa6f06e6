/*
 * Sets how many picker columns appear: year, month, day.
 */
package cn.valrorio.common.components

enum class DatePickerMode {
    YEAR,
    YEAR_MONTH,
    YEAR_MONTH_DAY,
}
