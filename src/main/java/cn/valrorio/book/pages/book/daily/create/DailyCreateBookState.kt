package cn.valrorio.book.pages.book.daily.create

/**
 * Book id, role and permission flags. By default only bookDetails is true and every other flag is
 * false.
 */
data class DailyCreateBookState(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val bookDetails: Boolean = true,
    val dailyModify2: Boolean = false,
    val dailyOwnerUpt: Boolean = false,
    val dailyDelete: Boolean = false,
)
