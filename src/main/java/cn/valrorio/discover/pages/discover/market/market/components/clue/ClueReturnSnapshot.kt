/*
 * Bundles params, loaded items, paging info and list and chip scroll positions; no field has a
 * default.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

data class ClueReturnSnapshot(
    val params: ClueParamsUi,
    val dataList: List<ClueItemUi>,
    val pageInfo: CluePageInfoUi,
    val listIndex: Int,
    val listOffset: Int,
    val chipScroll: Int,
)
