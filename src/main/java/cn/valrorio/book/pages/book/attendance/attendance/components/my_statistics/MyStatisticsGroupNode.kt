/*
 * Carries only a manager flag, which is false unless set.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

internal data class MyStatisticsGroupNode(
    val manager: Boolean = false,
)
