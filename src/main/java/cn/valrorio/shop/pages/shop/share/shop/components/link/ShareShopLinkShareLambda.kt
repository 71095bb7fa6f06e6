/*
 * Suspend function object that captures an action code, state, coroutine scope, share language
 * code, share name and shop, then passes them to shareShopLinkComponentShare.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

internal class ShareShopLinkShareLambda(
    private val action: Int,
    private val state: ShareShopLinkState,
    private val scope: CoroutineScope,
    private val shareLanguageCode: String,
    private val shareName: String,
    private val shop: Shop
) :  suspend () -> Unit{
    override suspend fun invoke() {
        // The action comes first in the constructor but is passed last here.
        shareShopLinkComponentShare(
            state,
            scope,
            shareLanguageCode,
            shareName,
            shop,
            action
        )
    }
}
