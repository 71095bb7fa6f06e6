package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// ===================== Event handlers =====================

private fun soldFilterDatePickerConfirm(
    startText: MutableState<String>,
    endText: MutableState<String>,
    startIndex: MutableIntState,
    endIndex: MutableIntState,
    result: DatePickerBothResult,
) {
    onDatePickerBothConfirm(startText, endText, startIndex, endIndex, result)
}

private fun soldFilterDatePickerDismiss() {
    // 关闭时无需处理
}

private fun onProfitClick(
    params: SoldFilterParams,
    onConfirmed: () -> Unit,
    reloadState: MutableIntState,
    openRoute: (String, Map<String, Any>) -> Unit,
) {
    val options = listOf(
        "全部",
        "显示“利润未分”的车辆",
        "显示“利润已分”的车辆",
        "显示“剩余未分配利润”>0的车辆",
        "显示“剩余未分配利润”=0的车辆",
        "显示“剩余未分配利润”<0的车辆",
        "把所有车辆改成“利润已分”状态",
    )
    // The timestamp gives each open of the selector its own event name, so a result only reaches
    // the listener registered for that open.
    val callbackId = "sold_profit_cb_${System.currentTimeMillis()}"
    // 监听 id，回调处理后用于取消监听
    var listenerId = ""
    // The var is declared first so the callback can read the id returned here when it removes
    // itself.
    listenerId = EventUtil.on(callbackId) { res ->
        val selected = res?.toString().orEmpty()
        if (selected.isNotBlank()) {
            // This must match the last entry in options exactly; editing either string breaks the
            // bulk action.
            if (selected == "把所有车辆改成“利润已分”状态") {
                val role = getBookManagerService().getBook().bookRole
                // Only these two book roles may mark every vehicle as split; any other role just
                // gets a toast.
                if (role != "管理员" && role != "合伙人") {
                    Uni.showToast("您暂无修改权限")
                } else {
                    Uni.showModal(
                        content = "确定全部改为利润已分吗？\n\n(温馨提示：每辆车里也可以单独设置利润已分)",
                        cancelText = "取消",
                        confirmText = "确定",
                    ) { modalResult ->
                        if (modalResult.confirm) {
                            // A fresh scope is made on each confirmation; Main.immediate runs
                            // onConfirmed at once when already on the main thread.
                            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
                            scope.launch {
                                onConfirmed()
                            }
                        }
                    }
                }
            } else {
                editParams(reloadState) {
                    it.profit = selected
                    // A new profit filter restarts paging at the first page before the reload.
                    it.pageIndex = 1
                }
                triggerReload(reloadState)
            }
        }
        // Runs after every result, including a blank one, so each listener handles one selection
        // and is then removed.
        EventUtil.off(callbackId, listenerId)
    }

    val profit = params.profit
    openFilterRoute(
        openRoute,
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "利润分配",
            "list" to options,
            "value" to profit.ifBlank { "全部" },
            "callbackId" to callbackId,
        ),
    )
}

private fun searchValueChanged(
    reloadState: MutableIntState,
    value: String,
) {
    // Writes the text straight into the book's sold params and calls recompose, not the
    // triggerReload used by the other filter changes.
    getBookManagerService().getBook().getSoldParams().search = value
    recompose(reloadState)
}

private fun openDatePickerBothStart(
    params: SoldFilterParams,
    function: (SoldFilterParams) -> Unit,
    startText: MutableState<String>,
    endText: MutableState<String>,
    labelText: MutableState<String>,
    startIndex: MutableIntState,
    endIndex: MutableIntState,
) {
    // The last argument 0 selects the start-date field.
    openDatePickerBothByField(params, function, startText, endText, labelText, startIndex, endIndex, 0)
}

private fun openDatePickerBothEnd(
    params: SoldFilterParams,
    function: (SoldFilterParams) -> Unit,
    startText: MutableState<String>,
    endText: MutableState<String>,
    labelText: MutableState<String>,
    startIndex: MutableIntState,
    endIndex: MutableIntState,
) {
    // The last argument 1 selects the end-date field.
    openDatePickerBothByField(params, function, startText, endText, labelText, startIndex, endIndex, 1)
}

private fun resetFilters(
    reloadState: MutableIntState,
) {
    editParams(reloadState) { clearSelectedParams(it, true) }
    triggerReload(reloadState)
}

// ===================== UI =====================

@Composable
private fun SoldFilterTopRow(
    searchText: String,
    onGetcarPersonClick: () -> Unit,
    onSalePersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchTextChange: (String) -> Unit,
    onSearchFocus: () -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchBlur: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧四个按钮（收车人/销售人/排序/筛选）
        Row(
            modifier = Modifier.height(35.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button sits at the left edge, so only its right corners are rounded and its
            // padding is wider.
            SoldFilterButton(
                text = "收车人",
                horizontalPadding = 10.dp,
                verticalPadding = 5.dp,
                shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                onClick = onGetcarPersonClick,
            )
            SoldFilterButton(
                text = "销售人",
                horizontalPadding = 5.dp,
                verticalPadding = 5.dp,
                shape = RoundedCornerShape(3.dp),
                onClick = onSalePersonClick,
            )
            SoldFilterButton(
                text = "排序",
                horizontalPadding = 5.dp,
                verticalPadding = 5.dp,
                shape = RoundedCornerShape(3.dp),
                onClick = onSortClick,
            )
            SoldFilterButton(
                text = "筛选",
                horizontalPadding = 5.dp,
                verticalPadding = 5.dp,
                shape = RoundedCornerShape(3.dp),
                onClick = onFilterClick,
            )
        }

        // 右侧搜索框
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 10.dp),
            placeholder = "搜索已售",
            value = searchText,
            onValueChange = onSearchTextChange,
            onFocus = onSearchFocus,
            onConfirm = onSearchSubmit,
            onBlur = onSearchBlur,
            onChange = onSearchBlur,
            fontSize = 14f,
            placeholderColor = Color(0xFFC40000),
            showBottomLine = true,
        )
    }
}
