/*
 * Deletes a detection report on the IO dispatcher behind a loading indicator. Only a 200 code
 * leads to the change notification, the behavior report and the delayed back navigation.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun deleteReport(
    logger: Logger,
    isZhongyunchuang: Boolean,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
) {
    try {
        // 出口1：发起删除；成功后通知详情页刷新并返回，失败时停留当前页。
        Uni.showLoading("请稍候...")
        val response = withContext(Dispatchers.IO) {
            deleteReportResponse(
                isZhongyunchuang = isZhongyunchuang,
                billId = billId,
                bookId = bookId,
            )
        }
        Uni.hideLoading()
        // Any other code shows the response message, with 删除失败 as the fallback text, and returns
        // without refreshing or navigating.
        if (responseCode(response) != 200) {
            Uni.showFailToast(responseMessage(response, "删除失败"))
            return
        }

        // 出口1分支：删除成功才刷新详情并返回。
        Uni.showSuccessToast("删除成功")
        emitDetectionReportChange(billId.value)
        reportBehavior(scope, "删除", "外部检测报告")
        // The one-second pause keeps the page open while the success toast is showing.
        delay(1000)
        // 延时结束后读取最新的返回回调再执行。
        latestOnBack.value()
    } catch (error: Throwable) {
        // 出口1分支-失败：记录错误并提示用户。
        Uni.hideLoading()
        // Cancellation is rethrown after the loader is hidden, so it is not reported as a network
        // error.
        if (error is CancellationException) throw error
        logger.error("[ThirdpartyReport] delete failed", error.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
