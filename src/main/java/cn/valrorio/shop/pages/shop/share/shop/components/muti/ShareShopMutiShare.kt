package cn.valrorio.shop.pages.shop.share.shop.components.muti

import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

// Coroutine body that shares the shop with the chosen action.
internal fun shareTask(
    action: Int,
    state: ShareShopMutiState,
    scope: CoroutineScope,
    shareLanguageCode: String,
    shareName: String,
    shop: Shop
): suspend CoroutineScope.() -> Unit = {
    share(state, scope, shareLanguageCode, shareName, shop, action)
}
