/*
 * Deletes a market message by running the request on the IO dispatcher, then shows a toast for the
 * result. onDeleted runs only when the response code counts as success.
 */
package cn.valrorio.discover.pages.discover.market.market.components.item

import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmDeleteMessage(
    msg: MarketMsg,
    onDeleted: () -> Unit = {},
) {
    try {
        val res = withContext(Dispatchers.IO) {
            deleteMessageRequest(msg)
        }

        if (isSuccessCode(res.responseCode())) {
            Uni.showSuccessToast("删除成功")
            onDeleted()
        } else {
            // The server's msg text is shown when it is not blank; otherwise a default failure
            // text is shown.
            val msg = res["msg"].asString()
            Uni.showFailToast(msg.ifBlank { "删除失败" })
        }
    } catch (e: Exception) {
        // An exception from the request or the response handling is logged and turned into a
        // network-error toast instead of being passed to the caller.
        logger.error("[MarketItem] delete message error", e.message)
        Uni.showFailToast("网络异常，请稍候再试")
    }
}
