/*
 * Paging metadata: a last-page flag and a total count, defaulting to false and zero.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

data class CluePageInfoUi(
    val isLastPage: Boolean = false,
    val total: Int = 0,
)
