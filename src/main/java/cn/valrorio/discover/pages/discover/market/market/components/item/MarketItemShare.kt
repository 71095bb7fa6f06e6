/*
 * Suspending extension that passes both arguments unchanged to shareItem.
 */
package cn.valrorio.discover.pages.discover.market.market.components.item

internal suspend fun MarketItemData.marketItemShare(
    isAuth: Boolean,
    scene: Int,
) {
    this.shareItem(isAuth, scene)
}
