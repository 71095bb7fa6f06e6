/*
 * Groups a record id, amount text and sale status, all defaulted.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

data class PendingDeleteRecord(
    val id: Long = 0,
    val moneyStr: String = "",
    val saleStatus: String = "",
)
