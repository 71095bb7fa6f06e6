/*
 * Turns a filter event payload into a new type-filter selection. The payload's tab decides which
 * option indexes are allowed, an unset or disallowed index is replaced, and the params are
 * committed together with the resulting error flag and message. FilterSubscription only holds the
 * shared state and callbacks and forwards each payload to applyFilter.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.SoldFilterParams

import org.json.JSONObject

internal class FilterSubscription(
    private val activeParams: MutableState<SoldFilterParams>,
    private val onParamsChange: (SoldFilterParams) -> Unit,
    private val onPersistDateSelection: (SoldFilterParams) -> Unit,
    private val onReloadNeeded: () -> Unit,
    private val searchText: MutableState<String>
) : (Any?) -> Unit {
    override fun invoke(payload: Any?) {
        applyFilter(
            activeParams = activeParams,
            onParamsChange = onParamsChange,
            onPersistDateSelection = onPersistDateSelection,
            onReloadNeeded = onReloadNeeded,
            searchText = searchText,
            payload = payload
        )
    }
}

private fun applyFilter(
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>,
    payload: Any?
) {
    // Null payloads are ignored, and a missing tab key reads as 0.
    val p = payload ?: return
    val obj = p as JSONObject
    val targetTabIndex = obj.optInt("tab", 0)

    // 1. 获取基础参数
    val rawBase = readParams(activeParams).copy(
        typeFilterOptions = SoldFilterParams().typeFilterOptions
    )

    // rawBase carries the default option list, so idxTax and idxPurchase index into that list; an
    // unset index of -1 becomes 1.
    val base = if (rawBase.selectedTypeFilterIndex == -1) {
        rawBase.copy(selectedTypeFilterIndex = 1)
    } else {
        rawBase
    }

    val options = base.typeFilterOptions
    // indexOf returns -1 for an option that is not in the list, and that -1 then also appears in
    // the allowed arrays below.
    val idxTax = options.indexOf("\u9500\u552e\u6b3e\u672a\u4ea4\u7a0e")
    val idxPurchase = options.indexOf("\u6536\u8f66\u6b3e\u672a\u4ed8\u6e05")

    var newIndex = base.selectedTypeFilterIndex
    var newError = false
    var newMsg = ""

    // 2. 选中“销售款未交税”时提示错误
    if (newIndex == idxTax && newIndex != idxPurchase) {
        newError = true
        newMsg = "\u8bf7\u6253\u5f00\u201c\u6536\u8f66\u6b3e\u672a\u4ed8\u6e05\u201d\uff1b\u4e24\u8005\u4e0d\u80fd\u540c\u65f6\u9009\u62e9"
        newIndex = base.selectedTypeFilterIndex // 保持原索引不变
    } else {
        // 根据 Tab 类型调整索引
        newIndex = when (targetTabIndex) {
            0 -> {
                val allowed = intArrayOf(1, idxTax, idxPurchase)
                // Example: index 0 becomes 1, the first non-negative entry of allowed, while an
                // index equal to idxPurchase is kept.
                if (newIndex !in allowed || newIndex <= 0) allowed.firstOrNull { it >= 0 } ?: 1 else newIndex
            }
            1, 2 -> {
                val allowed = intArrayOf(0, 1, idxTax, idxPurchase)
                // Example: an index outside allowed, say 7 when idxTax and idxPurchase are other
                // values, becomes 0.
                if (newIndex !in allowed || newIndex <= 0) 0 else newIndex
            }
            else -> newIndex
        }
    }

    // 3. 统一刷新 UI 状态
    val updated = base.copy(
        selectedTypeFilterIndex = newIndex,
        hasFilterError = newError,
        errorMsg = newMsg
    )

    commitParams(onParamsChange, onPersistDateSelection, onReloadNeeded, activeParams, searchText, updated)
}
