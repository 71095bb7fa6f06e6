/*
 * Describes one book choice by id, name and selected flag.
 */
package cn.valrorio.book.pages.book.common.daily_filter

internal data class DailyFilterBookOption(val bookId: Long = 0L, val name: String = "", val selected: Boolean = false)
