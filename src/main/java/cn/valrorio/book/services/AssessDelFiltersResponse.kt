/*
 * Holds four lists of filter strings, each empty by default.
 */
package cn.valrorio.book.services

data class AssessDelFiltersResponse(
    val carport: List<String> = emptyList(),
    val getcarChannel: List<String> = emptyList(),
    val carLabel: List<String> = emptyList(),
    val payAccounts: List<String> = emptyList()
)
