/*
 * Names two date granularities, a single day or a whole month.
 */
package cn.valrorio.book.pages.book.attendance.collect.collect

internal enum class DateUnit {
    DAY,
    MONTH
}
