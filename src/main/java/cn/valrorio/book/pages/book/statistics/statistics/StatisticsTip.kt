package cn.valrorio.book.pages.book.statistics.statistics

/**
 * One entry of the statistics explanation dialog: a red title line and its text.
 */
internal data class StatisticsTip(
    val title: String,
    val content: String
)
