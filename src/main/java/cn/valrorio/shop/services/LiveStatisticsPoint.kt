/*
 * One dated statistics entry, with type and value kept as strings.
 */
package cn.valrorio.shop.services

data class LiveStatisticsPoint(
    val date: String = "",
    val type: String = "",
    val value: String = ""
)
