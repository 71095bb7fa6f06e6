/*
 * Holds a book id and an open flag, defaulting to zero and false.
 */
package cn.valrorio.book.pages.book.contract.select

data class SelectOmitItem(
    val bookId: Long = 0,
    val open: Boolean = false
)
