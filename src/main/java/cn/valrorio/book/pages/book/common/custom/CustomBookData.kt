/*
 * Carries only a book id, which defaults to zero when not given.
 */
package cn.valrorio.book.pages.book.common.custom

data class CustomBookData(
    val bookId: Long = 0
)
