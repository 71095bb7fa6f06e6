/*
 * Message participant; MarketMsg defaults both sender and replyTo to an all-default instance of
 * this.
 */
package cn.valrorio.discover.pages.discover.market.market.components.item

data class MarketSender(
    val userId: Long = 0L,
    val name: String = "",
    val phone: String = "",
)
