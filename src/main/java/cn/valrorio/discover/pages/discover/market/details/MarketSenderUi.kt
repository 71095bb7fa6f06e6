/*
 * Sender identity and phone, each defaulting to zero or empty text.
 */
package cn.valrorio.discover.pages.discover.market.details

data class MarketSenderUi(
    val userId: Long = 0L,
    val name: String = "",
    val phone: String = "",
)
