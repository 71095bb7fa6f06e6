/*
 * Immutable record for one channel book; every property has a default, and only show defaults to
 * true.
 */
package cn.valrorio.shop.pages.shop.manage.channel

data class ChannelBookItem(
    val bookId: Long = 0,
    val name: String = "",
    val role: String = "",
    val roleName: String = "",
    val managerRole: Boolean = false,
    val sync: Boolean = false,
    val show: Boolean = true,
    val info: String = "",
)
