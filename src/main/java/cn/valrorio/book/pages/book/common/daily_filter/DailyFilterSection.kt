package cn.valrorio.book.pages.book.common.daily_filter

/**
 * 每日过滤分组。
 */
internal data class DailyFilterSection(
    val key: DailyFilterSectionKey,
    val title: String,
    val leftTitle: String = title,
)
