/*
 * Carries one page of deposit orders with status, message and last-page flag.
 */
package cn.valrorio.book.pages.book.deposit.deposit

/**
 * The defaults are status -1 and isLastPage true.
 */
internal data class DepositListResult(
    val status: Int = -1,
    val msg: String = "",
    val list: List<DepositOrderItem> = emptyList(),
    val isLastPage: Boolean = true,
)
