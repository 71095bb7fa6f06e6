/*
 * Immutable value that pairs a book id with a name, and every field has a default.
 */
package cn.valrorio.book.pages.book.contract.contract

data class ContractLink(
    val bookId: Long = 0,
    val name: String = "",
)
