/*
 * Pairs a row type with its section; optionIndex defaults to -1.
 */
package cn.valrorio.book.pages.book.common.daily_filter

internal data class DailyFilterEntry(
    val type: DailyFilterEntryType,
    val section: DailyFilterSection,
    val optionIndex: Int = -1,
)
