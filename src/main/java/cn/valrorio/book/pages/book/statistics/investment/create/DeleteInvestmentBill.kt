/*
 * Deletes an investment bill. It shows a loading indicator and posts the delete request on the IO
 * dispatcher. Only on a 200 response does it show a success toast, trigger a reload of the account
 * and book, and report the behaviour. It then waits one second, clears the cached page state and
 * calls onBack.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 删除投资款单据
 * @param onBack 返回页面回调
 * @param logger 日志记录器
 * @param bill 待删除单据
 * @param bookDelegate 当前账本状态
 * @param accountDelegate 当前账户状态
 * @param pageStateKey 页面状态缓存 key
 */
internal suspend fun deleteInvestmentBill(
    onBack: () -> Unit,
    logger: Logger,
    bill: InvestmentBill,
    bookDelegate: MutableState<InvestmentBook>,
    accountDelegate: MutableState<InvestmentAccount>,
    pageStateKey: String,
) {
    Uni.showLoading("正在删除")
    try {
        val res = withContext(Dispatchers.IO) {
            fetchDeleteResponse(bill, bookDelegate, accountDelegate)
        }
        // Any other code shows the server message and returns early, so page state is kept and the
        // page stays open.
        if (res.responseCode() != 200) {
            Uni.showFailToast(res.responseMsg("删除失败"))
            return
        }
        Uni.showSuccessToast("删除成功")
        emitReload(accountDelegate, bookDelegate)
        withContext(Dispatchers.IO) {
            reportDeleteBehavior()
        }
        delay(1000)
        clearPageState(pageStateKey)
        onBack()
    } catch (e: Exception) {
        // Cancellation is rethrown rather than shown as a network error, while finally still hides
        // the loading indicator.
        if (e is CancellationException) throw e
        logger.error("[InvestmentCreate] delete failed", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}
