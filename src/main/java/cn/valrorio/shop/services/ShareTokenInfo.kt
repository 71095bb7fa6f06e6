package cn.valrorio.shop.services

/**
 * 分享返回的链接及分享 ID。
 */
data class ShareTokenInfo(
    val id: Long = 0L,
    val href: String = ""
)
