/*
 * Paging status for a list: whether the last page was reached, plus the total count.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

data class VoucherBookPageInfo(
    val lastPage: Boolean = false,
    val total: Int = 0
)
