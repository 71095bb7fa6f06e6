/*
 * Three immutable value classes with defaults on every field; MarketApplyInfo and MarketShopInfo
 * each embed a MarketOwnerInfo.
 */
package cn.valrorio.shop.pages.shop.manage.markets.markets

data class MarketApplyInfo(
    val id: Long = 0,
    val date: String = "",
    val storePortrait: String = "",
    val storeName: String = "",
    val owner: MarketOwnerInfo = MarketOwnerInfo(),
)

/**
 * Owner values default to zero and empty strings, so a default owner carries no user.
 */
data class MarketOwnerInfo(
    val userId: Long = 0,
    val nickname: String = "",
    val phone: String = "",
)

/**
 * Adds storeBg and stockCount to the same store fields as MarketApplyInfo.
 */
data class MarketShopInfo(
    val storeId: Long = 0,
    val storeName: String = "",
    val storePortrait: String = "",
    val storeBg: String = "",
    val stockCount: Int = 0,
    val owner: MarketOwnerInfo = MarketOwnerInfo(),
)
