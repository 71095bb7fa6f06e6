/*
 * Posts the ask-sell form built from the state and shop, and returns true only for response code
 * 200.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.services.responseCode

suspend fun submitAskSellSuccess(shop: Shop, state: MutableState<AskSellState>): Boolean {
  // Any exception, even while building the payload, is logged and yields false.
  return runCatching {
    val payload = state.value.toAskSellRequest(shop)
    (httpManager.post<Map<String, Any?>>("other/ask/sellCar", payload)).responseCode() == 200
  }.onFailure {
    storesLogger.warn("submit ask sell error", it.message)
  }.getOrDefault(false)
}
