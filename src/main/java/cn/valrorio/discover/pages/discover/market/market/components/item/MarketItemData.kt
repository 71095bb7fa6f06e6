/*
 * Holds one market listing as an immutable value: publisher, brands, message thread and purchase
 * details. Every field has a default, so a listing can be built from any subset of values.
 */
package cn.valrorio.discover.pages.discover.market.market.components.item

/**
 * Dates and car age are plain strings, so nothing checks their format or that startDate comes
 * before endDate.
 */
data class MarketItemData(
    val id: Long = 0L,
    val brand: List<MarketBrandInfo> = emptyList(),
    val publisher: MarketPublisher = MarketPublisher(),
    /** 车牌号 */       val licensePlate: String = "",
    /** 车龄 */         val carAge: String = "",
    /** 采购开始日期 */   val startDate: String = "",
    /** 采购结束日期 */   val endDate: String = "",
    /** 车身颜色列表 */   val outsideColor: List<String> = emptyList(),
    /** 采购类型 */      val buyType: String = "",
    val publishDate: String = "",
    val remarks: String = "",
    /** 剩余天数 */     val remainDays: Int = 0,
    val msgs: List<MarketMsg> = emptyList(),
    /** 原始 Map */
    val raw: Map<String, Any> = emptyMap(),
)
