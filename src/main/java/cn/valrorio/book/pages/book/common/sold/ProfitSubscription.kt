/*
 * Applies a profit-range choice from an event payload and may then run a book-wide profit change.
 * applyProfit commits the chosen range index at once. It then launches a coroutine on the given
 * scope that checks canModifyAllProfit for activeBookId on the IO dispatcher. Only when that check
 * is true does it call applyProfitChange, which commits the params a second time.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.SoldFilterParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class ProfitSubscription(
    private val scope: CoroutineScope,
    private val activeParams: MutableState<SoldFilterParams>,
    private val onParamsChange: (SoldFilterParams) -> Unit,
    private val onPersistDateSelection: (SoldFilterParams) -> Unit,
    private val onReloadNeeded: () -> Unit,
    private val searchText: MutableState<String>,
    private val activeBookId: Long
) : (Any?) -> Unit {
    override fun invoke(payload: Any?) {
        applyProfit(
            scope = scope,
            activeParams = activeParams,
            onParamsChange = onParamsChange,
            onPersistDateSelection = onPersistDateSelection,
            onReloadNeeded = onReloadNeeded,
            searchText = searchText,
            activeBookId = activeBookId,
            payload = payload
        )
    }
}

private fun applyProfit(
    scope: CoroutineScope,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>,
    activeBookId: Long,
    payload: Any?
) {
    val p = payload ?: return
    val obj = p as JSONObject
    // The payload value is mapped to an index against a default instance's range options; a
    // missing value key reaches numberToInt as an empty string.
    val v = SoldFilterParams().profitRangeOptions.numberToInt(obj.optString("value"))
    val base = readParams(activeParams).copy(selectedProfitRangeIndex = v)
    commitParams(onParamsChange, onPersistDateSelection, onReloadNeeded, activeParams, searchText, base)

    // The commit above runs before launch is called, so the range selection is applied even when
    // the check is slow or returns false.
    scope.launch {
        // 仅在账本允许批量修改利润时提交修改
        val canModify = withContext(Dispatchers.IO) { canModifyAllProfit(activeBookId) }
        if (canModify) {
            applyProfitChange(
                activeBookId = activeBookId,
                activeParams = activeParams,
                onParamsChange = onParamsChange,
                onPersistDateSelection = onPersistDateSelection,
                onReloadNeeded = onReloadNeeded,
                searchText = searchText
            )
        }
    }
}
