/*
 * Zero-argument callback that binds state, coroutine scope, shop and share name, and runs onPrice
 * with them each time it is invoked.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

internal class OnPriceAction(
    private val state: ShareShopPosterState,
    private val scope: CoroutineScope,
    private val shop: Shop,
    private val shareName: String
) : () -> Unit {
    override fun invoke() {
        onPrice(state, scope, shop, shareName)
    }
}
