/*
 * Returns the custom items from loadCostCustomItems for the given book and bill type, unchanged.
 */
package cn.valrorio.book.pages.book.car.cost

import cn.valrorio.book.services.BookCustomItem

internal suspend fun loadCustomItemsDeferredImpl(bookId: Long, billType: String): List<BookCustomItem> {
    return loadCostCustomItems(bookId, billType)
}
