/*
 * Sends the assessment bill to stock on the IO dispatcher behind a loading indicator, then either
 * reports failure and stays, or reports success, pauses 600 ms and leaves via leavePage.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun handleAssessToStock(
    billService: BillService,
    isLeavingPage: MutableState<Boolean>,
    navigatingToChild: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>
) {
    Uni.showLoading("正在发送")
    val result = withContext(Dispatchers.IO) { billService.assessToStock() }
    Uni.hideLoading()

    if (!result.success) {
        // A blank server message falls back to the default text.
        Uni.showFailToast(result.message.ifBlank { "发送失败" })
        return
    }

    Uni.showSuccessToast("发送成功")
    delay(600)
    leavePage(isLeavingPage, navigatingToChild, latestOnBack)
}
