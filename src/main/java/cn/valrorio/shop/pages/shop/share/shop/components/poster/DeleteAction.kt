/*
 * Builds a two-int callback that passes each (num, idx) pair, with the captured state, scope,
 * controller and shop, to ShareShopPosterComponent.deletePoster.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

internal fun deleteAction(state: ShareShopPosterState, scope: CoroutineScope, controller: ShareShopPosterController, shop: Shop): (num: Int, idx: Int) -> Unit = { num, idx ->
    ShareShopPosterComponent.deletePoster(state, scope, controller, shop, num, idx)
}
