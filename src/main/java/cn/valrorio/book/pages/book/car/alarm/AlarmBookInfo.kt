/*
 * Pairs a book id with a role string, both defaulting to empty.
 */
package cn.valrorio.book.pages.book.car.alarm

internal data class AlarmBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = ""
)
