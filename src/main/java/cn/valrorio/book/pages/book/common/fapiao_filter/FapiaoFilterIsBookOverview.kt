/*
 * Asks bookService whether it is in overview mode and returns its answer unchanged.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

import cn.valrorio.common.services.bookService

internal fun isBookOverview(): Boolean = bookService.isOverview()
