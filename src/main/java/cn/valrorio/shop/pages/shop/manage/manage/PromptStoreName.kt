/*
 * Renames a store on the server and, on a 200 code, patches the held shop state with a patch that
 * carries only the new storeName. It does not reload the whole shop.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal suspend fun promptStoreName(
    target: Shop,
    storeName: String,
    logger: Logger,
    scope: CoroutineScope,
    shop: MutableState<Shop?>
) {
    try {
        Uni.showLoading("修改中...")
        val response = httpManager.post<Map<String, Any?>>(
            "stores/modify/name",
            mapOf(
                "userId" to userService.user.userId,
                "storeId" to target.storeId,
                "storeName" to storeName
            )
        )
        Uni.hideLoading()
        // On a non-200 code the server's message is shown, or "修改失败" when it has none.
        if (responseCode(response) == 200) {
            shop.applyLocalShopPatch(
                scope = scope,
                patch = ShopLocalPatch(storeName = storeName)
            )
            Uni.showSuccessToast("修改成功")
        } else {
            Uni.showFailToast(responseMsg(response, "修改失败"))
        }
    } catch (error: Exception) {
        Uni.hideLoading()
        // Only the error message is logged, and an empty string stands in when the message is
        // null.
        logger.error("[ShopManage] modify store name error", error.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
