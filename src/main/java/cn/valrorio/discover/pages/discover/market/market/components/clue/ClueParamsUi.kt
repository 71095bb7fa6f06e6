/*
 * Query parameters whose defaults are location "全国", no brands, an empty search and pageIndex 1.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

data class ClueParamsUi(
    val location: String = "全国",
    val brand: List<ClueBrandUi> = emptyList(),
    val search: String = "",
    val pageIndex: Int = 1,
)
