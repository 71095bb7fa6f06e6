/*
 * Holds two monthly totals, profit and money, as strings that default to "0".
 */
package cn.valrorio.book.pages.home.components

data class StockStaffMonthData(
    val allMonthProfit: String = "0",
    val allMonthMoney: String = "0",
)
