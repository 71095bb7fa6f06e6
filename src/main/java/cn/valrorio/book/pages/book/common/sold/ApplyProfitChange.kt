/*
 * Runs a profit modification for a book on the IO dispatcher behind a loading indicator and shows
 * a toast with the result. On success it commits the current filter params through commitParams,
 * with profit reset to "全部".
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyProfitChange(
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>
) {
    Uni.showLoading("正在修改")
    // activeParams.value is read when the IO work starts. The copy below reads it again, so any
    // changes made in the meantime are kept.
    val ok = withContext(Dispatchers.IO) { modifyProfit(activeBookId, activeParams.value) }
    Uni.hideLoading()
    if (ok) {
        Uni.showSuccessToast("修改成功")
        val base = activeParams.value.copy(profit = "全部")
        commitParams(onParamsChange, onPersistDateSelection, onReloadNeeded, activeParams, searchText, base)
    } else {
        Uni.showFailToast("修改失败")
    }
}
