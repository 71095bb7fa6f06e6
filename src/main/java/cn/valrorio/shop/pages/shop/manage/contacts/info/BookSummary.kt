/*
 * Identifies a book by its id, which defaults to zero when unset.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.info

internal data class BookSummary(
    val bookId: Long = 0L
)
