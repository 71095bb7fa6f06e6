/*
 * Pairs a book id with a name; both can be omitted.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

data class SuccessLinkInfo(
    val bookId: Long = 0,
    val name: String = ""
)
