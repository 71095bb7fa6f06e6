package cn.valrorio.shop.pages.shop.share.shop.components.muti

import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

// Coroutine body that reloads the shared shop content.
internal fun reloadTask(
    shop: Shop,
    state: ShareShopMutiState,
    shareLanguageCode: String,
    controller: ShareShopMutiController
): suspend CoroutineScope.() -> Unit = {
    reload(shop, state, shareLanguageCode, controller)
}
