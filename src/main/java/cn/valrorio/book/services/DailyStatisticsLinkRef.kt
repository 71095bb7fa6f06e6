/*
 * Pairs a bookId with a name; omitted fields take defaults.
 */
package cn.valrorio.book.services

data class DailyStatisticsLinkRef(
    val bookId: Long = 0,
    val name: String = "",
)
