/*
 * Immutable pairing of a book id with a name; neither has a default, so both must be given.
 */
package cn.valrorio.book.pages.book.customer.customer

data class CustomerFilterLinkSnapshot(
    val bookId: Long,
    val name: String,
)
