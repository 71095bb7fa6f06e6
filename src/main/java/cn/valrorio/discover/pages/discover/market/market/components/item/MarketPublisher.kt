/*
 * Contact details of a listing's publisher, defaulting to a zero id and empty strings.
 */
package cn.valrorio.discover.pages.discover.market.market.components.item

data class MarketPublisher(
    val userId: Long = 0L,
    val nickname: String = "",
    val portraitUrl: String = "",
    val phone: String = "",
)
