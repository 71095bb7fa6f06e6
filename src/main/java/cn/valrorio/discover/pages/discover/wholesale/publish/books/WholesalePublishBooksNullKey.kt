package cn.valrorio.discover.pages.discover.wholesale.publish.books

import cn.valrorio.common.models.Book

/**
 * Default content type for a book item: none.
 */
internal object WholesalePublishBooksNullKey : (Book) -> Any? {
    /**
     * Returning null puts every book in the same content type.
     */
    override fun invoke(item: Book): Any? = null
}
