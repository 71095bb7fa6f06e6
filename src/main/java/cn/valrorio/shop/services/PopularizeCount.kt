/*
 * Groups three period figures, each kept as a string that defaults to empty text.
 */
package cn.valrorio.shop.services

data class PopularizeCount(
    val today: String = "",
    val week: String = "",
    val month: String = ""
)
