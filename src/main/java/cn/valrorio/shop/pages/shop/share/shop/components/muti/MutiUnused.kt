/*
 * Wires a share-shop multi view to its controller and state. A disposable effect installs reload
 * and share callbacks that launch suspend work on the given scope, then clears them on dispose;
 * the change handlers update the state and then persist it through cacheState.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.muti

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.models.Shop
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 在组件挂载期间向 controller 注册 reload / toShare 回调，卸载时交由 onDispose 处理。 */
private fun DisposableEffectScope.bindShareShopMutiController(
    controller: ShareShopMutiController,
    scope: CoroutineScope,
    shop: Shop,
    state: ShareShopMutiState,
    code: String,
    extra: String,
): DisposableEffectResult {
    controller.reload = {
        scope.launch { reloadShareShopMuti(shop, state, code, controller) }
    }
    controller.toShare = { platform ->
        scope.launch { shareShopMuti(platform, state, scope, code, extra, shop) }
    }
    // Resetting both callbacks to no-ops on dispose makes later controller calls do nothing
    // instead of launching work with the captured scope, shop and code.
    return onDispose {
        controller.reload = {}
        controller.toShare = {}
    }
}

/** 店铺标题最多保留 100 个字符，修改后写回缓存。 */
private fun onShopTitleChange(state: ShareShopMutiState, controller: ShareShopMutiController, it: String) {
    // The title is truncated before caching, so the cache holds at most 100 characters; a
    // 120-character input keeps its first 100.
    state.shopTitle = it.take(100)
    cacheState(controller, state)
}

private fun onSelect(
    scope: CoroutineScope,
    state: ShareShopMutiState,
    shop: Shop,
    code: String,
    controller: ShareShopMutiController,
    index: Int,
) {
    // Returns at once; selectShareShopMuti runs later inside the launched coroutine.
    scope.launch { selectShareShopMuti(index, state, shop, code, controller) }
}

/** 车辆筛选参数变更后写回缓存。 */
private fun onCarsParamsChange(state: ShareShopMutiState, controller: ShareShopMutiController, it: ShopCarQueryParams) {
    state.carsParams = it
    cacheState(controller, state)
}
