/*
 * Book id (default 0) and validity flag (default true) for the daily export route.
 */
package cn.valrorio.book.pages.book.manage.export.daily

data class DailyExportRouteState(val bookId: Long = 0L, val valid: Boolean = true)
