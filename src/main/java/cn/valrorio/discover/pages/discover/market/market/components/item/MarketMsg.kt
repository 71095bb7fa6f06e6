/*
 * One message in a listing's thread, with its sender and the user it replies to.
 */
package cn.valrorio.discover.pages.discover.market.market.components.item

data class MarketMsg(
    val id: Long = 0L,
    val content: String = "",
    val sender: MarketSender = MarketSender(),
    val replyTo: MarketSender = MarketSender(),
)
