/*
 * One statistics row, with per, money and count held as strings.
 */
package cn.valrorio.book.services

data class DailyStatisticsBillsLineItem(
    val name: String = "",
    val per: String = "0",
    val money: String = "0",
    val count: String = "0"
)
