/*
 * Creates a (num, idx) callback that calls ShareShopPosterComponent.onSelected with the captured
 * state, controller, scope, navigation handler, shop, share name and language flag, followed by
 * num and idx.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

internal fun selectedAction(state: ShareShopPosterState, controller: ShareShopPosterController, scope: CoroutineScope, onNavigate: (String, Map<String, Any>) -> Unit, shop: Shop, shareName: String, showLang: Boolean): (num: Int, idx: Int) -> Unit = { num, idx ->
    ShareShopPosterComponent.onSelected(state, controller, scope, onNavigate, shop, shareName, showLang, num, idx)
}
