/*
 * One selectable book row; every field defaults to zero or empty.
 */
package cn.valrorio.book.pages.book.customer.books

data class CustomerBookItem(
    val bookId: Long = 0,
    val bookName: String = "",
    val ownerPhone: String = ""
)
