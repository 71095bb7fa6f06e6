/*
 * Holds a linked book's id and name, defaulting to 0 and an empty string.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

data class FailLinkInfo(
    val bookId: Long = 0L,
    val name: String = ""
)
