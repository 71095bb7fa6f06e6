/*
 * Runs the exit of one shop from a market: it posts the user, shop and market IDs, then on a 200
 * code updates the shared shop list and the page's market state before going back. Loading is
 * shown for the request and hidden on both the normal and the failure path.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun exitMarket(
    userId: Long,
    item: Shop,
    target: Shop,
    onBack: () -> Unit,
    marketState: MutableState<ShopManageMarketState>
) {
    try {
        Uni.showLoading()
        val response = httpManager.post<Map<String, Any?>>(
            "market/exit/market",
            mapOf(
                "userId" to userId,
                "shopId" to item.storeId,
                "marketId" to target.storeId
            )
        )

        Uni.hideLoading()
        if (responseCode(response) == 200) {
            // The returned flag says whether the response data could be applied to the local shop
            // list.
            val updatedLocally = shopService.syncShopsByDeleteResponse(
                resultData = response["data"],
                userId = userId
            )
            // Fall back to a full reload when the response could not be applied locally
            if (!updatedLocally) {
                shopService.refreshShopsFromRemote(userId)
            }
            // The exited market and the departed shop are dropped from their lists by storeId, so
            // the page reflects the exit even before any reload.
            val currentMarketState = marketState.readMarketState()
            marketState.writeMarketState(
                currentMarketState.copy(
                    markets = currentMarketState.markets.filterNot { shop -> shop.storeId == target.storeId },
                    myShops = currentMarketState.myShops.filterNot { shop -> shop.storeId == item.storeId }
                )
            )
            Uni.showSuccessToast("退出成功")
            // The page stays up for one second after the success toast, and only then does onBack
            // run.
            delay(1000)
            onBack()
        } else {
            Uni.showFailToast(responseMsg(response, "操作失败"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        Uni.showFailToast("网络异常")
    }
}
