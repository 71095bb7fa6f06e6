/*
 * Two date granularities, day or month, for member statistics.
 */
package cn.valrorio.book.pages.book.attendance.collect.member

enum class MemberDateUnit {
    DAY, MONTH
}
