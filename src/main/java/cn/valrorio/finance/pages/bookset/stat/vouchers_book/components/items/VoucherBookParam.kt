/*
 * Query settings for a vouchers-book list; by default it sorts in descending order and starts at
 * page 1.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

data class VoucherBookParam(
    val combine: Boolean = false,
    val persons: List<PersonSelected> = emptyList(),
    val item: String = "",
    val order: String = "desc",
    val keyword: String = "",
    val pageIndex: Int = 1
)
