/*
 * Suspend function object that runs shareShopLinkComponentSetIntroduce with the state, share
 * language code, shop and index it captured.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

import cn.valrorio.common.models.Shop

internal class ShareShopLinkIntroduceLambda(
    private val index: Int,
    private val state: ShareShopLinkState,
    private val shareLanguageCode: String,
    private val shop: Shop
) : suspend () -> Unit{
    override suspend fun invoke() {
        // The index comes first in the constructor but is passed last here.
        shareShopLinkComponentSetIntroduce(
            state,
            shareLanguageCode,
            shop,
            index
        )
    }
}
