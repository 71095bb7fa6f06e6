/*
 * Holds a book id, its role text and two flags; bookDetails defaults to true.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class CostDailyCreateBook(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val bookDetails: Boolean = true,
)
