/*
 * Holds a comment's id and content, with a sender and a reply target.
 */
package cn.valrorio.discover.pages.discover.market.details

data class MarketCommentUi(
    val id: Long = 0,
    val content: String = "",
    val sender: MarketSenderUi = MarketSenderUi(),
    val replyTo: MarketSenderUi = MarketSenderUi()
)
