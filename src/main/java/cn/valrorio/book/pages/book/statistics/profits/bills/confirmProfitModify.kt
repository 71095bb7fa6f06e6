/*
 * Checks on the IO dispatcher whether the book's profits may be changed in bulk, then asks the
 * user to confirm. On confirmation it sends the change using the current filter parameters. On
 * success it hands the parameters back through commitParams with the profit filter set to "全部". A
 * fresh coroutine on the same scope handles each step that needs to suspend.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun confirmProfitModify(
    activeBookId: Long,
    scope: CoroutineScope,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>
) {
    scope.launch {
        // The permission call runs off the main thread, and its result comes back to the scope's
        // own context before any toast or modal is shown.
        val allowed = withContext(Dispatchers.IO) {
            canModifyAllProfit(bookId = activeBookId)
        }
        if (!allowed) {
            Uni.showToast("您暂无修改权限")
            // This return ends only this coroutine, so no modal appears when permission is denied.
            return@launch
        }

        Uni.showModal(
            content = "确定全部改为利润已分吗？\n\n(温馨提示：每辆车里也可以单独设置利润已分)",
            cancelText = "取消",
            confirmText = "确定"
        ) { result ->
            if (result.confirm) {
                // The modal callback is not a suspend context, so the request gets its own
                // coroutine on the same scope.
                scope.launch {
                    Uni.showLoading("正在修改")
                    val success = withContext(Dispatchers.IO) {
                        modifyProfit(
                            bookId = activeBookId,
                            params = readParams(activeParams)
                        )
                    }
                    // The loading indicator is hidden once the request returns, before either
                    // toast is shown.
                    Uni.hideLoading()
                    if (success) {
                        Uni.showSuccessToast("修改成功")
                        // The parameters are read again here rather than reused, and only profit
                        // is replaced before they are committed.
                        commitParams(
                            onParamsChange = onParamsChange,
                            onPersistDateSelection = onPersistDateSelection,
                            onReloadNeeded = onReloadNeeded,
                            activeParams = activeParams,
                            searchText = searchText,
                            params = readParams(activeParams).copy(profit = "全部")
                        )
                    } else {
                        Uni.showFailToast("修改失败")
                    }
                }
            }
        }
    }
}
