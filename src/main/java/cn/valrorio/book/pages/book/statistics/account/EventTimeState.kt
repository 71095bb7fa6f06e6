/*
 * Holds three Long event stamps for the account page, each defaulting to 0.
 */
package cn.valrorio.book.pages.book.statistics.account

internal data class EventTimeState(
    val reload: Long = 0,
    val sort: Long = 0,
    val show: Long = 0
)
