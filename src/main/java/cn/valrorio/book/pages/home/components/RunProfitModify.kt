/*
 * Shows a loading indicator, then runs the profit request on the IO dispatcher. It calls
 * onAllProfitModified and shows a success toast only when the request returns true. Once the try
 * block is entered, the loader is hidden and actionJob cancelled however it ends.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.common.utils.Uni

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runProfitModify(
    onAllProfitModified: () -> Unit,
    actionJob: CompletableJob
) {
    Uni.showLoading("正在修改", timeout = 5000L)

    try {
        val success = withContext(Dispatchers.IO) {
            requestProfitModify()
        }
        if (success) {
            onAllProfitModified()
            Uni.showSuccessToast("修改成功")
        } else {
            Uni.showFailToast("修改失败")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Uni.showFailToast("修改失败")
    } finally {
        Uni.hideLoading()
        actionJob.cancel()
    }
}
