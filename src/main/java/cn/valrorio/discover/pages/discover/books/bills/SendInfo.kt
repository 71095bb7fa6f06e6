/*
 * Immutable payload of type, url and bookId; zero bookId makes BooksBillsState use the current
 * book.
 */
package cn.valrorio.discover.pages.discover.books.bills

internal data class SendInfo(
    val type: String = "img",
    val url: String = "",
    val bookId: Long = 0L,
)
