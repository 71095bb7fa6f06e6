/*
 * Refreshes menu counts for a book id by delegating to menusService.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.menusService

internal suspend fun refreshNewCount(currentBookId: Long) {
    menusService.refreshCounts(currentBookId)
}
