/*
 * Private holder pairing a book id with a role string and a manager flag, each with a default
 * value.
 */
package cn.valrorio.book.pages.book.customer.customer

private data class CustomerBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
)
