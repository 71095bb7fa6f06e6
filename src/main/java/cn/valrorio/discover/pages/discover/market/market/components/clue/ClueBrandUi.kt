package cn.valrorio.discover.pages.discover.market.market.components.clue

/**
 * 线索品牌。
 *
 * @property brand 品牌名
 * @property series 车系名
 * @property carBrandId 品牌 id
 * @property carSeriesId 车系 id
 */
data class ClueBrandUi(
    val brand: String = "",
    val series: String = "",
    val carBrandId: String = "",
    val carSeriesId: String = ""
)
