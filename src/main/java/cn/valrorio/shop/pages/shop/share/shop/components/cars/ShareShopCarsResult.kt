/*
 * Bundles one page of car items with its filter options, a stock count and a last-page flag that
 * defaults to true.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

data class ShareShopCarsResult(
    val list: List<ShareShopCarItem> = emptyList(),
    val condition: ShareShopCarsCondition = ShareShopCarsCondition(),
    val stockCount: Int = 0,
    val lastPage: Boolean = true
)
