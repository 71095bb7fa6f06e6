package cn.valrorio.common.models

/**
 * 小店的轻量共享状态。
 */
class MinishopSharedState(
    var currentShopId: Long = 0L,
    var shop: Shop? = null,
    var storePortrait: String = "",
    var storeName: String = "",
    var refreshToken: Long = 0L
)
