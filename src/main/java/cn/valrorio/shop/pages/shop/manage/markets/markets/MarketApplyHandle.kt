/*
 * Approves or rejects the market application at index. Approval goes ahead only with a loaded
 * store whose id is positive and that passes verifyVIP, and returns silently otherwise. Rejection
 * skips these checks, and both paths hand the shared page states to doHandle.
 */
package cn.valrorio.shop.pages.shop.manage.markets.markets

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.core.utils.Logger

internal suspend fun handleApplyAction(
    pass: Boolean,
    index: Int,
    currentShop: MutableState<Shop?>,
    logger: Logger,
    applyList: MutableState<List<MarketApplyInfo>>,
    handling: MutableState<Boolean>,
    shops: MutableState<List<MarketShopInfo>>,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    // Approving an application requires the current store to pass the VIP check
    if (pass) {
        val shop = currentShop.value ?: return
        // A zero or negative id is treated as no store, so verifyVIP is never called with it.
        if (shop.storeId <= 0) return
        val verified = shopService.verifyVIP(shop.storeId.toLong())
        if (!verified) return
    }
    doHandle(logger, applyList, handling, currentShop, shops, onNavigate, index, pass)
}
