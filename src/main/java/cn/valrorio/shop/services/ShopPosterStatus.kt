package cn.valrorio.shop.services

/**
 * 海报收藏/隐藏状态。
 */
data class ShopPosterStatus(
    val isFavorite: Boolean = false,
    val isHidden: Boolean = false,
)
