package cn.valrorio.shop.pages.shop.prize.detail

/**
 * 小程序分享配置。
 */
data class DetailShareMiniProgramData(
    val userName: String = "",
    val path: String = "",
    val webpageUrl: String = "",
    val miniprogramType: Int = 0,
    val withShareTicket: Boolean = false,
)
