/*
 * Deletes the investment account once the user confirms. It checks for a logged-in user id and
 * sends the delete request on the IO dispatcher. On a non-200 response it shows the server's
 * message in a modal. On success it emits reload events and goes back after a pause. Once loading
 * has been shown, the finally block hides it on every later path, including that early return and
 * exceptions.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniModalContentAlign
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun confirmDeleteAccountAction(
    onBack: () -> Unit,
    logger: Logger,
    bookState: MutableState<DetailsInvestmentBook>,
    accountState: MutableState<DetailsInvestmentAccount>
) {
    val currentUserId = resolveUserId()
    // A non-positive id counts as not logged in, so no request is sent and no loading is shown.
    if (currentUserId <= 0L) {
        Uni.showToast("请先登录")
        return
    }

    try {
        Uni.showLoading("正在删除")
        val response = withContext(Dispatchers.IO) {
            ConfirmDeleteAccountRequest(currentUserId, bookState, accountState)()
        }
        if (response.responseCode() != 200) {
            Uni.showModal(
                title = "提示",
                content = response.responseMsg("删除失败"),
                showCancel = false,
                confirmText = "我知道了",
                contentAlign = UniModalContentAlign.Start
            )
            return
        }

        Uni.showSuccessToast("删除成功", 2000)
        emitEvent("account-reload", emptyMap())
        // This reload payload uses the __ALL__ item name with zero id and balance, unlike the sync
        // path, which sends the current account's values.
        emitReloadEvents(mapOf("itemName" to "__ALL__", "id" to 0L, "balance" to 0.0, "balanceStr" to "0"))
        delay(2000)
        onBack()
    } catch (error: Exception) {
        logger.error("[InvestmentDetails] delete account failed", error.message ?: error)
        Uni.showModal(
            title = "提示",
            content = "网络异常，请稍后再试",
            showCancel = false,
            confirmText = "我知道了",
            contentAlign = UniModalContentAlign.Start
        )
    } finally {
        Uni.hideLoading()
    }
}
