/*
 * Applies a sort choice from an event payload. SortSubscription holds the shared filter state and
 * callbacks and forwards each payload to applySort, which sets the sort field and order on the
 * params and commits them.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.SoldFilterParams

import org.json.JSONObject

internal class SortSubscription(
    private val activeParams: MutableState<SoldFilterParams>,
    private val onParamsChange: (SoldFilterParams) -> Unit,
    private val onPersistDateSelection: (SoldFilterParams) -> Unit,
    private val onReloadNeeded: () -> Unit,
    private val searchText: MutableState<String>
) : (Any?) -> Unit {
    override fun invoke(payload: Any?) {
        applySort(
            activeParams = activeParams,
            onParamsChange = onParamsChange,
            onPersistDateSelection = onPersistDateSelection,
            onReloadNeeded = onReloadNeeded,
            searchText = searchText,
            payload = payload
        )
    }
}

private fun applySort(
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>,
    payload: Any?
) {
    val p = payload ?: return
    val obj = p as JSONObject
    // The field name is looked up in a default instance's sortFieldOptions. An order of 1 gives
    // "升序"; any other value, including a missing order key that optLong reads as 0, gives "降序".
    val base = readParams(activeParams).copy(
        sortField = SoldFilterParams().sortFieldOptions.indexOfByFieldCnOnlyString(obj.optString("field")),
        sortOrder = if (obj.optLong("order") == 1L) "升序" else "降序"
    )
    commitParams(onParamsChange, onPersistDateSelection, onReloadNeeded, activeParams, searchText, base)
}
