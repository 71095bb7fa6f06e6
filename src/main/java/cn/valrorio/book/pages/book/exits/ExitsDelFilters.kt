/*
 * Groups four lists of string filter values for exits, each empty by default.
 */
package cn.valrorio.book.pages.book.exits

internal data class ExitsDelFilters(
    val carport: List<String> = emptyList(),
    val getcarChannel: List<String> = emptyList(),
    val carLabel: List<String> = emptyList(),
    val payAccounts: List<String> = emptyList(),
)
