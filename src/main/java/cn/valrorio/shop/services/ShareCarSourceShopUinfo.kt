package cn.valrorio.shop.services

/**
 * Carries three string fields, each empty by default, nested inside ShareCarSourceShop.
 */
data class ShareCarSourceShopUinfo(
    val portraitUrl: String = "",
    val nickname: String = "",
    val phone: String = "",
)
