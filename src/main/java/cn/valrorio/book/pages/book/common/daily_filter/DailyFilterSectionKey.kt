/*
 * Enumerates the five sections a daily filter groups its options into.
 */
package cn.valrorio.book.pages.book.common.daily_filter

/**
 * 每日过滤分组 key。
 */
internal enum class DailyFilterSectionKey {
    Books,
    Appr,
    Cost,
    Sale,
    PayAccounts,
}
