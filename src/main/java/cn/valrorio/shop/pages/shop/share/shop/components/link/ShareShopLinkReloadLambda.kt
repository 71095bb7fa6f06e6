/*
 * Suspend function object that, when invoked, runs shareShopLinkComponentReload with the shop,
 * state and share language code captured at construction.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

import cn.valrorio.common.models.Shop

internal class ShareShopLinkReloadLambda(
    private val shop: Shop,
    private val state: ShareShopLinkState,
    private val shareLanguageCode: String
) : suspend () -> Unit  {
    override suspend fun invoke() {
        shareShopLinkComponentReload(
            shop,
            state,
            shareLanguageCode
        )
    }
}
