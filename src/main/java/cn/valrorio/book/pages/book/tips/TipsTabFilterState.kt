/*
 * Pair of status filters remembered per tab in navigation state.
 */
package cn.valrorio.book.pages.book.tips

data class TipsTabFilterState(
    val status: String,
    val status2: String,
)
