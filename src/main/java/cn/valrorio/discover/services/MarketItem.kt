/*
 * Holds one market listing with its contact details and images, and defaults on every field allow
 * a no-argument constructor.
 */
package cn.valrorio.discover.services

data class MarketItem(
    val marketId: Long = 0,
    val type: String = "",
    val title: String = "",
    val content: String = "",
    val images: List<String> = emptyList(),
    val contactName: String = "",
    val contactPhone: String = "",
    val status: String = "",
    val createTime: String = "",
)
