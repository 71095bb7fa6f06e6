/*
 * Pairs one page of ClueItemUi entries with its paging info; both default to empty.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

data class CluePageResultUi(
    val list: List<ClueItemUi> = emptyList(),
    val pageInfo: CluePageInfoUi = CluePageInfoUi(),
)
