/*
 * Holds count, cost and sale as nullable untyped values, each defaulting to zero.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

data class VoucherBookStatData(
    val count: Any? = 0,

    val cost: Any? = 0,

    val sale: Any? = 0
)
