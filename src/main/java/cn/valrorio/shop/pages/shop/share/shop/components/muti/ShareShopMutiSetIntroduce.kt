package cn.valrorio.shop.pages.shop.share.shop.components.muti

import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

// Coroutine body that applies the introduction at the given index.
internal fun setIntroduceTask(
    index: Int,
    state: ShareShopMutiState,
    shop: Shop,
    shareLanguageCode: String,
    controller: ShareShopMutiController
): suspend CoroutineScope.() -> Unit = {
    setIntroduce(state, shop, shareLanguageCode, controller, index)
}
