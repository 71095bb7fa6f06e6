/*
 * Holds a single Long event stamp, show, which defaults to 0.
 */
package cn.valrorio.book.pages.book.statistics.analysis

internal data class EventTimeState(
    val show: Long = 0
)
