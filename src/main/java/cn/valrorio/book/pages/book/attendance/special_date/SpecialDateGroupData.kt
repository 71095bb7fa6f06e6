/*
 * Immutable wrapper around a single Long groupId, defaulting to zero.
 */
package cn.valrorio.book.pages.book.attendance.special_date

data class SpecialDateGroupData(
    val groupId: Long = 0L
)
