/*
 * Internal, module-only record of one book's id, name, role, owner phone and daily-create flag.
 */
package cn.valrorio.book.pages.book.daily.books

internal data class DailyBookItem(
    val bookId: Long = 0L,
    val bookName: String = "",
    val bookRole: String = "",
    val dailyCreate: Boolean = false,
    val ownerPhone: String = "",
)
