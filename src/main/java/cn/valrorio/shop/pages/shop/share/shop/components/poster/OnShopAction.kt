/*
 * Zero-argument callback that binds state, shop and the navigation callback and passes them to
 * onShop on every call.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.Shop

internal class OnShopAction(
    private val state: ShareShopPosterState,
    private val shop: Shop,
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) : () -> Unit {
    override fun invoke() {
        onShop(state, shop, onNavigate)
    }
}
