/*
 * Deletes or exits a store through the server, then drops the store from local shop data and fires
 * a reload event. A non-200 code shows a modal with the server message and stops. Any exception
 * hides loading and shows a network toast. action and typeName only build the success text. onBack
 * runs after a 1000 ms pause.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.delay

internal suspend fun deleteOrExitStore(
  userId: Long,
  target: Shop,
  action: String,
  typeName: String,
  onBack: () -> Unit,
) {
  try {
    Uni.showLoading()
    @Suppress("UNCHECKED_CAST")
    val response = httpManager.post<Map<String, Any?>>(
      url = "stores/delete/store",
      data = mapOf(
        "userId" to userId,
        "storeId" to target.storeId,
      ),
    ) as Map<String, Any?>
    Uni.hideLoading()
    if (responseCode(response) != 200) {
      Uni.showModal(content = responseMsg(response, "操作失败"), showCancel = false)
      return
    }
    val removedLocal = shopService.syncShopsByDeleteResponse(
      resultData = response["data"],
      userId = userId,
    )
    // Fall back to removing the shop locally when the response did not sync it
    if (!removedLocal) {
      shopService.removeShopLocal(
        storeId = target.storeId.toLong(),
        userId = userId,
      )
    }
    // The current time gives each reload event a time-based token.
    EventUtil.fire("shop.data.reload", mapOf("token" to System.currentTimeMillis()))
    Uni.showSuccessToast("${action}${typeName}成功")
    delay(1000)
    onBack()
  } catch (_: Exception) {
    Uni.hideLoading()
    Uni.showFailToast("网络异常")
  }
}
