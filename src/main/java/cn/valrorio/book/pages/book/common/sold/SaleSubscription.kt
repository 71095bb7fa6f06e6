/*
 * Applies a sale-person choice from an event payload. SaleSubscription holds the shared filter
 * state and callbacks and forwards each payload to applySalePerson, which writes the salePerson
 * name and id into the params and commits them.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.SoldFilterParams

import org.json.JSONObject

internal class SaleSubscription(
    private val activeParams: MutableState<SoldFilterParams>,
    private val onParamsChange: (SoldFilterParams) -> Unit,
    private val onPersistDateSelection: (SoldFilterParams) -> Unit,
    private val onReloadNeeded: () -> Unit,
    private val searchText: MutableState<String>
) : (Any?) -> Unit {
    override fun invoke(payload: Any?) {
        applySalePerson(
            activeParams = activeParams,
            onParamsChange = onParamsChange,
            onPersistDateSelection = onPersistDateSelection,
            onReloadNeeded = onReloadNeeded,
            searchText = searchText,
            payload = payload
        )
    }
}

private fun applySalePerson(
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>,
    payload: Any?
) {
    // Null payloads return here, before any state is read.
    val p = payload ?: return
    val obj = p as JSONObject
    // A missing salePerson key gives an empty name. salePersonId becomes null when it is blank,
    // "全部" or non-numeric, so "15" gives 15L and "全部" gives null.
    val base = readParams(activeParams).copy(
        salePerson = obj.optString("salePerson"),
        salePersonId = obj.optString("salePersonId").takeIf { it.isNotBlank() && it != "全部" }?.toLongOrNull()
    )
    commitParams(onParamsChange, onPersistDateSelection, onReloadNeeded, activeParams, searchText, base)
}
