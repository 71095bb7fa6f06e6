/*
 * Lists the three calendar units, day, month and year, an add mode picks.
 */
package cn.valrorio.common.components

enum class CalendarAddMode {
    DAY,
    MONTH,
    YEAR,
}
