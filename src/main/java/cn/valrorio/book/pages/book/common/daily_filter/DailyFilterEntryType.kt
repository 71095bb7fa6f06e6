/*
 * Names the two kinds of entry row: Header and Option.
 */
package cn.valrorio.book.pages.book.common.daily_filter

internal enum class DailyFilterEntryType {
    Header,
    Option,
}
