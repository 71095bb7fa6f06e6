/*
 * Deletes the current bill on the IO dispatcher behind a loading indicator, then either shows a
 * failure toast and stays on the page, or shows success, waits 600 ms and leaves via leavePage.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun handleDeleteBill(
    billService: BillService,
    isLeavingPage: MutableState<Boolean>,
    navigatingToChild: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>
) {
    Uni.showLoading("删除中...")
    val result = withContext(Dispatchers.IO) { billService.deleteBill() }
    Uni.hideLoading()

    if (!result.success) {
        // An empty or whitespace-only message falls back to the default text.
        Uni.showFailToast(result.message.ifBlank { "删除失败" })
        return
    }

    Uni.showSuccessToast("删除成功")
    delay(600)
    leavePage(isLeavingPage, navigatingToChild, latestOnBack)
}
