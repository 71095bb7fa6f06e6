/*
 * Holds four filter lists for stock bills, each empty by default.
 */
package cn.valrorio.book.services

data class StockDelFilters(
    val carport: List<String> = emptyList(),
    val getcarChannel: List<String> = emptyList(),
    val carLabel: List<String> = emptyList(),
    val payAccounts: List<String> = emptyList()
)
