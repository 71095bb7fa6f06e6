/*
 * Suspend function object that holds a state, a navigation callback and a shop, and passes them to
 * shareShopLinkComponentOnShop when invoked.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

import cn.valrorio.common.models.Shop

internal class ShareShopLinkOnShopLambda(
    private val state: ShareShopLinkState,
    private val onNavigate: (String, Map<String, Any>) -> Unit,
    private val shop: Shop
) : suspend () -> Unit {
    override suspend fun invoke() {
        shareShopLinkComponentOnShop(
            state,
            onNavigate,
            shop
        )
    }

}
