/*
 * Loads the sortable, visible menus for one book and returns an empty list if the lookup throws.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.BookMenuItemData
import cn.valrorio.book.services.menusService

private suspend fun fetchSortMenus(currentBookId: Long): List<BookMenuItemData> {
    return runCatching {
        menusService.getSortableVisibleMenus(currentBookId)
    }.getOrElse {
        emptyList()
    }
}
