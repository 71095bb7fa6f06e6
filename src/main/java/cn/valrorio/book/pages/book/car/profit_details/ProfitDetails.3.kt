package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni

@Composable
fun BookCarProfitDetailsProfitDetailsPage(
    navigateBack: () -> Unit,
    navigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val state = remember { mutableStateOf(ProfitDetailsUiState()) }
    // NavBar always calls the latest navigateBack, even if the caller passes a new lambda after
    // this was first composed.
    val currentBack by rememberUpdatedState(navigateBack)
    // The index is kept with each row so keys stay unique when two rows share a userId and name,
    // since duplicate keys make LazyColumn throw.
    val list = state.value.list.mapIndexed { index, row -> index to row }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "成员收付款",
            border = false,
            back = currentBack
        )

        ProfitDetailsCarHeader(state.value.bill)
        ProfitDetailsStatisticsPanel(state.value.bill, state.value.statistics)
        Spacer(modifier = Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))
        ProfitDetailsMemberHeader()
        
        // weight(1f) gives the list the height left below the headers, so only the member rows
        // scroll.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0)),
        ) {
            // The key changes whenever a row's selection or group counts change, so the row is recomposed fresh
            itemsIndexed(
                items = list,
                key = { _, (index, row) -> "${index}_${row.userId}_${row.name}_${row.selected}_${row.cost.items.size}_${row.sale.items.size}" }
            ) { _, (index, item) ->
                ProfitDetailsMemberRow(
                    item,
                    index,
                    onSelected = { selectedIdx, type -> BookCarProfitDetailsProfitDetailsPageSelectItem(state, selectedIdx, type) },
                    onCostItemToggle = { rIdx, gIdx -> BookCarProfitDetailsProfitDetailsPageOnCostItemToggle(state, rIdx, gIdx) },
                    onSaleItemToggle = { rIdx, gIdx -> BookCarProfitDetailsProfitDetailsPageOnSaleItemToggle(state, rIdx, gIdx) }
                )
            }
            item {
                Spacer(modifier = Modifier.height(15.dp))
            }
        }
    }
}

private fun BookCarProfitDetailsProfitDetailsPageShowOverviewAlert(content: String) {
    Uni.showModal(title = "提示", content = content, showCancel = false, confirmText = "确定")
}

private fun BookCarProfitDetailsProfitDetailsPageCheckOverviewAuth(
    state: MutableState<ProfitDetailsUiState>
): Boolean {
    // Full access passes at once; otherwise only one alert shows, with a closed vehicle taking
    // priority over viewing as a target member, and that over the overview-only notice.
    if (state.value.overviewAuth()) return true
    if (state.value.closed) {
        BookCarProfitDetailsProfitDetailsPageShowOverviewAlert("该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。")
        return false
    }
    if (state.value.target != null) {
        // A null or blank name falls back to the generic label, so the message never shows an
        // empty name.
        val tag = state.value.target?.name?.trim()?.ifBlank { null } ?: "目标成员"
        BookCarProfitDetailsProfitDetailsPageShowOverviewAlert("您正在以${tag}的身份查看车辆无法操作！")
        return false
    }
    BookCarProfitDetailsProfitDetailsPageShowOverviewAlert("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
    return false
}

private fun BookCarProfitDetailsProfitDetailsPageOnPermissionClick(
    navigate: (String, Map<String, Any>) -> Unit,
    state: MutableState<ProfitDetailsUiState>
) {
    // The role check is reached only when the overview check passes, so a blocked user sees the
    // alert and never the toast.
    if (!BookCarProfitDetailsProfitDetailsPageCheckOverviewAuth(state)) return

    if (state.value.book.bookRole == "管理员") {
        navigate(
            "pages/book/common/permission/permission",
            mapOf("type" to "成员收支")
        )
    } else {
        Uni.showToast("您暂无权限设置")
    }
}

private fun BookCarProfitDetailsProfitDetailsPageSelectItem(
    state: MutableState<ProfitDetailsUiState>,
    idx: Int,
    selected: String
) {
    val current = state.value
    // A new list and row are built instead of mutating in place, because assigning a fresh value
    // is what lets the state trigger recomposition.
    state.value = current.copy(
        list = current.list.mapIndexed { index, row ->
            if (index == idx) {
                // Choosing the type a row already has clears it to "", so a second tap toggles
                // off, and each row holds at most one selected type.
                row.copy(selected = if (row.selected == selected) "" else selected)
            } else row
        }
    )
}

private fun BookCarProfitDetailsProfitDetailsPageOnCostItemToggle(
    state: MutableState<ProfitDetailsUiState>,
    recordIndex: Int,
    itemIndex: Int
) {
    val current = state.value
    state.value = current.copy(
        list = current.list.mapIndexed { index, row ->
            if (index != recordIndex) return@mapIndexed row
            row.copy(
                cost = row.cost.copy(
                    items = row.cost.items.mapIndexed { current_index, it ->
                        if (current_index != itemIndex) return@mapIndexed it
                        // Only the item at itemIndex inside row recordIndex flips; an index
                        // outside either list changes nothing.
                        it.copy(isOffChildItem = !it.isOffChildItem)
                    }
                )
            )
        }
    )
}

private fun BookCarProfitDetailsProfitDetailsPageOnSaleItemToggle(
    state: MutableState<ProfitDetailsUiState>,
    recordIndex: Int,
    itemIndex: Int
) {
    val current = state.value
    state.value = current.copy(
        list = current.list.mapIndexed { index, row ->
            if (index != recordIndex) return@mapIndexed row
            row.copy(
                sale = row.sale.copy(
                    items = row.sale.items.mapIndexed { current_index, it ->
                        if (current_index != itemIndex) return@mapIndexed it
                        it.copy(isOffChildItem = !it.isOffChildItem)
                    }
                )
            )
        }
    )
}
