/*
 * Holds one market entry's details as immutable values, nesting brands and a publisher.
 */
package cn.valrorio.discover.pages.discover.market.details

/**
 * All properties have defaults, so MarketDetailUi() builds an empty instance.
 */
data class MarketDetailUi(
    val id: Long = 0L,
    val brand: List<MarketBrandUi> = emptyList(),
    val licensePlate: String = "",
    val carAge: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val outsideColor: List<String> = emptyList(),
    val buyType: String = "",
    val publishDate: String = "",
    val remarks: String = "",
    val remainDays: Int = 0,
    val publisher: MarketPublisherUi = MarketPublisherUi(),
)
