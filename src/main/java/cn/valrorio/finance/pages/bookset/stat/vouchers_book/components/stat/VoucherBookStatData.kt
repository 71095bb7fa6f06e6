/*
 * Bundles count, cost and sale as nullable untyped values, each zero unless supplied.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.stat

data class VoucherBookStatData(
    val count: Any? = 0,

    val cost: Any? = 0,

    val sale: Any? = 0
)
