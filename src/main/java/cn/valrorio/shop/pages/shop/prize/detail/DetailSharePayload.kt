package cn.valrorio.shop.pages.shop.prize.detail

/**
 * 分享载荷。
 */
data class DetailSharePayload(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val mpImageUrl: String = "",
    val miniProgram: DetailShareMiniProgramData = DetailShareMiniProgramData(),
)
