/*
 * Captures the poster position and screen objects so deletion can run later as one suspend call,
 * forwarding everything to deletePosterDirect with typeIndex and selectedIndex passed last.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

internal class DeletePosterAction(
    private val typeIndex: Int,
    private val selectedIndex: Int,
    private val state: ShareShopPosterState,
    private val controller: ShareShopPosterController,
    private val shop: Shop,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke() {
        deletePosterDirect(state, controller, shop, scope, typeIndex, selectedIndex)
    }
}
