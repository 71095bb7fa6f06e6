/*
 * Publisher identity and contact values, each defaulting to empty text or zero.
 */
package cn.valrorio.discover.pages.discover.market.details

data class MarketPublisherUi(
    val userId: Long = 0L,
    val nickname: String = "",
    val portraitUrl: String = "",
    val phone: String = "",
    val identityStatus: String = "",
)
