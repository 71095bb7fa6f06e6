/*
 * Names the same two granularities as DateUnit, day and month, separately.
 */
package cn.valrorio.book.pages.book.attendance.collect.details

internal enum class DetailsDateUnit {
    DAY,
    MONTH
}
