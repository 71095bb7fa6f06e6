/*
 * Holds one statistics row as strings, with placeholders such as a dash rank and 0% when unset.
 */
package cn.valrorio.shop.services

data class PopularizeStatisticsItem(
    val name: String = "",
    val rank: String = "-",         // "rank":"-"
    val myPersonTime: String = "0", // "myPersonTime":"0"
    val allPersonTime: String = "0",// "allPersonTime":"0"
    val per: String = "0%"          // "per":"0%"
)
