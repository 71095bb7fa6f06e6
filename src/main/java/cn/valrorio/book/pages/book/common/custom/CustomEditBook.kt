/*
 * Holds a book id with two boolean role flags, both false by default.
 */
package cn.valrorio.book.pages.book.common.custom

data class CustomEditBook(
    val bookId: Long = 0,
    val bookRole: Boolean = false,
    val managerRole: Boolean = false
)
