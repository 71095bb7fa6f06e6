/*
 * Holds a book id and a name, and both have defaults so it can be built with no arguments.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

data class MyLinkInfo(
    val bookId: Long = 0L,
    val name: String = ""
)
