/*
 * Syncs the current account with the server. It requires a logged-in user id and posts the sync on
 * the IO dispatcher. On a 200 response it emits reload events that carry the account's current
 * name, id and balance. Failures and exceptions show a fail toast rather than a modal, and the
 * finally block hides loading once it has been shown.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun confirmSyncAction(
    onBack: () -> Unit,
    logger: Logger,
    bookState: MutableState<DetailsInvestmentBook>,
    accountState: MutableState<DetailsInvestmentAccount>
) {
    val currentUserId = resolveUserId()
    if (currentUserId <= 0L) {
        Uni.showToast("请先登录")
        return
    }

    try {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) {
            requestAccountSync(currentUserId, bookState, accountState)
        }
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.responseMsg("同步失败"))
            return
        }

        Uni.showSuccessToast("同步成功")
        emitReloadEvents(
            mapOf(
                "itemName" to readAccount(accountState).itemName,
                "id" to readAccount(accountState).id,
                "balance" to readAccount(accountState).balance,
                "balanceStr" to readAccount(accountState).balanceStr
            )
        )
        // onBack runs only after the success toast has had a second to show; an exception before
        // this point skips it.
        delay(1000)
        onBack()
    } catch (error: Exception) {
        logger.error("[InvestmentDetails] sync failed", error.message ?: error)
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}
