package cn.valrorio.discover.pages.discover.market.publish

/** 品牌条目：brand/series 为展示名称，carBrandId/carSeriesId 为对应的品牌、车系 ID */
data class PublishBrandItem(
  val brand: String = "",
  val series: String = "",
  val carBrandId: String = "",
  val carSeriesId: String = ""
)
