/*
 * Deletes one clue comment by posting its id away from the main thread. On success it shows a
 * toast and calls onRefresh; otherwise it shows the server's message as a failure toast.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteClueMessage(onRefresh: () -> Unit, msg: ClueMessageUi) {
    try {
        // The request runs on the IO dispatcher, and the rest of the function resumes on the
        // caller's context.
        val json = withContext(Dispatchers.IO) {
            deleteClueMessageResponse(msg)
        }
        if (isSuccessCode(json.responseCode())) {
            Uni.showSuccessToast("删除成功")
            onRefresh()
        } else {
            // A blank server msg falls back to the fixed failure text.
            Uni.showFailToast(json["msg"].asString().ifBlank { "删除失败" })
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the calling coroutine is not reported as a network error.
        throw e
    } catch (e: Exception) {
        logger.error("[MarketClue] delete msg error", e.message)
        Uni.showFailToast("网络异常，请稍候再试")
    }
}
