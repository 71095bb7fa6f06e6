/*
 * Bundles the search book data with four lists of string-keyed rows, each defaulting to empty
 * values.
 */
package cn.valrorio.book.pages.book.customer.search

internal data class SearchRouteState(
    val book: SearchBookData = SearchBookData(),
    val mys: List<Map<String, Any?>> = emptyList(),
    val solds: List<Map<String, Any?>> = emptyList(),
    val fails: List<Map<String, Any?>> = emptyList(),
    val stocks: List<Map<String, Any?>> = emptyList()
)
