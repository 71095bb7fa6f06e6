/*
 * Posts a request that binds the store to a corporation, then updates the local shop state.
 * Loading is hidden on both the normal and the exception path. A non-200 code shows a failure
 * toast and returns before any state changes. On success the corp name goes into a local patch and
 * into shopState, and corpStateLoaded becomes true.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import cn.valrorio.shop.services.responseCode

internal suspend fun bindCorp(
  userId: Long,
  target: Shop,
  corpId: Long,
  corpNameValue: String,
  success: (() -> Unit)?,
  logger: Logger,
  scope: CoroutineScope,
  shopState: MutableState<Shop?>,
  corpStateLoaded: MutableState<Boolean>,
) {
  try {
    Uni.showLoading()
    @Suppress("UNCHECKED_CAST")
    val response = httpManager.post<Map<String, Any?>>(
      url = "stores/bindCorp",
      data = mapOf(
        "userId" to userId,
        "storeId" to target.storeId,
        "corpId" to corpId,
        "corpName" to corpNameValue,
      ),
    ) as Map<String, Any?>
    Uni.hideLoading()
    if (response.responseCode() != 200) {
      Uni.showFailToast(responseMsg(response, "绑定失败"))
      return
    }
    shopState.applyLocalShopPatch(scope, ShopLocalPatch(corpName = corpNameValue))
    // When shopState holds null this copy does nothing, so the name reaches local data only
    // through the patch above.
    shopState.value = shopState.value?.copy(corpName = corpNameValue)
    corpStateLoaded.value = true
    Uni.showSuccessToast("绑定成功")
    // success is called only after this 1000 ms pause that follows the toast, and it is skipped
    // when null.
    delay(1000)
    success?.invoke()
  } catch (e: Exception) {
    Uni.hideLoading()
    logger.error("[ShopManage] bind corp error", e.message ?: "")
    Uni.showFailToast("网络异常，请稍后再试")
  }
}
