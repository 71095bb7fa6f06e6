package cn.valrorio.shop.pages.shop.share.shop.components.muti

/**
 * token 分享
 */
data class MutiShareTokenData(
    val href: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val mpImageUrl: String = "",
    val title: String = "",
    val dyCheck: Boolean = false,
    val miniProgram: MutiShareMiniProgramData = MutiShareMiniProgramData()
)
