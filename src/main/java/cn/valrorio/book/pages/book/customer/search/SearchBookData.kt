/*
 * Carries a book id, role text and customer flag, all defaulted.
 */
package cn.valrorio.book.pages.book.customer.search

internal data class SearchBookData(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val getCustomer: Boolean = false
)
