/*
 * Loads the carport item list for an already resolved book by passing its bookId to
 * loadCarportItems, without reading any route state.
 */
package cn.valrorio.book.pages.book.car.carport

import cn.valrorio.book.services.BookCustomItem

/**
 * 读取账本车型列表。
 */
private class LoadBookItems(
    private val resolvedBook: CarportBookData
) {
    /** 读取账本车型列表。 */
    suspend operator fun invoke(): List<BookCustomItem> {
        return loadCarportItems(resolvedBook.bookId)
    }
}
