package cn.valrorio.discover.pages.discover.market.details

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val logger = Logger("MarketDetails")

private val NETWORK_ERROR_MSG = "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5"

/** 删除评论 */
suspend fun deleteComment(commentId: Long, onReload: suspend () -> Unit, onDone: () -> Unit) {
    // A non-positive id is rejected before any loading is shown, so nothing needs hiding.
    if (commentId <= 0) return
    Uni.showLoading("\u5220\u9664\u4e2d...")
    try {
        val res = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "citywide/delete/clueComment",
                mapOf(
                    "id" to commentId,
                    "userId" to userService.getRuntimeUserId(),
                ),
            )
        }
        if (isSuccessCode(res.responseCode())) {
            Uni.showSuccessToast("\u5220\u9664\u6210\u529f")
            onReload()
        } else {
            Uni.showFailToast(res["msg"].asString().ifBlank { "\u5220\u9664\u5931\u8d25" })
        }
        // Loading is hidden only after onReload finishes, so the spinner stays up while the list
        // reloads.
        Uni.hideLoading()
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[MarketDetails] deleteComment failed", e.message)
        Uni.showFailToast(NETWORK_ERROR_MSG)
    } finally {
        // onDone runs on success, server failure and exception alike, so the caller can always
        // reset its state.
        onDone()
    }
}

/** 删除线索 */
suspend fun deleteClue(detailId: Long, userId: Long, onBack: () -> Unit) {
    if (detailId <= 0) return
    Uni.showLoading("\u5220\u9664\u4e2d...")
    try {
        val res = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "citywide/delete/clue",
                mapOf(
                    "id" to detailId,
                    "userId" to userId,
                ),
            )
        }
        Uni.hideLoading()
        if (isSuccessCode(res.responseCode())) {
            Uni.showSuccessToast("\u5220\u9664\u6210\u529f")
            // Both lists get the same refresh payload so each reloads without the deleted clue.
            val payload = mapOf("refresh" to true)
            EventUtil.fire("clue.reload", payload)
            EventUtil.fire("myClue.reload", payload)
            // The one-second wait keeps the success toast visible before the page is left.
            delay(1000)
            onBack()
        } else {
            Uni.showFailToast(res["msg"].asString().ifBlank { "\u5220\u9664\u5931\u8d25" })
        }
    } catch (e: Exception) {
        logger.error("[MarketDetails] deleteClue failed", e.message)
        Uni.hideLoading()
        Uni.showFailToast(NETWORK_ERROR_MSG)
    }
}

private fun parseMarketDetailFromParams(params: Map<String, Any?>): MarketDetailUi {
    // Falls back from "data" to "params" to the map itself, so a detail nested under either key or
    // passed flat is read the same way.
    val data = params["data"].asMap() ?: params["params"].asMap() ?: params
    val detail = data["detail"].asMap() ?: data
    // With neither a publisher nor an id there is nothing to show, so an empty default is returned
    // instead of a half-mapped detail.
    if (detail["publisher"] == null && detail["id"] == null) return MarketDetailUi()
    return detail.toMarketDetail()
}
