/*
 * Immutable set of five string-list categories, each empty unless given.
 */
package cn.valrorio.book.services

data class SoldDelFilters(
    val carport: List<String> = emptyList(),
    val getcarChannel: List<String> = emptyList(),
    val customerSource: List<String> = emptyList(),
    val carLabel: List<String> = emptyList(),
    val payAccounts: List<String> = emptyList(),
)
