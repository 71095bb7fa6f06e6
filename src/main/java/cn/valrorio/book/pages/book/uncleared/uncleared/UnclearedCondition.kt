/*
 * Paged list state; the defaults mean no items and more pages still possible.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

data class UnclearedCondition(
    val isLastPage: Boolean = false,
    val total: Int = 0,
    val items: List<String> = emptyList(),
)
