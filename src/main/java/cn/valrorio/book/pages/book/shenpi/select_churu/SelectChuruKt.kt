package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.shenpi.select_churu.item.toSelectChuruItemData
import cn.valrorio.common.utils.PageReturnStateStore

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun getListItems(state: MutableState<List<SelectChuruListItem>>): List<SelectChuruListItem> = state.value

private fun getParam(state: MutableState<SelectChuruParam>): SelectChuruParam = state.value

private fun getCondition(state: MutableState<SelectChuruCondition>): SelectChuruCondition = state.value

private fun getIntState(state: MutableState<Int>): Int = state.value

private fun setIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getStringState(state: MutableState<String>): String = state.value

private fun ignoreChange(filter: String, value: Map<String, Any?>) = Unit

private fun doNothing() = Unit

fun LazyListState.isScrolledPast(): Boolean =
    firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset > 100

private fun MutableState<SelectChuruParam>.syncDateButtonText(
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    param: SelectChuruParam = getParam(this)
) {
    setStartDateText(startDateState, param.startDate)
    setEndDateText(endDateState, param.endDate)
}

private fun MutableState<List<SelectChuruListItem>>.updateAllSelected(
    allSelectedState: MutableState<Boolean>,
    list: List<SelectChuruListItem> = getListItems(this)
) {
    // An empty list never counts as all selected.
    setBooleanState(allSelectedState, list.isNotEmpty() && list.all { it.click })
}

private fun applyCurrentUserDefaults(
    hasChosenProposerState: MutableState<Boolean>,
    param: SelectChuruParam
): SelectChuruParam {
    val currentPerson = currentUserPerson()
    return param.copy(
        proposer = if (getBooleanState(hasChosenProposerState)) param.proposer else currentPerson,
        approver = if (param.approver.userId > 0L) param.approver else currentPerson
    )
}

private fun saveReturnState(
    key: String,
    scrollState: LazyListState,
    listState: MutableState<List<SelectChuruListItem>>,
    paramState: MutableState<SelectChuruParam>,
    conditionState: MutableState<SelectChuruCondition>,
    allSelectedState: MutableState<Boolean>
) {
    PageReturnStateStore.put(
        key,
        SelectChuruReturnSnapshot(
            items = getListItems(listState).toList(),
            param = getParam(paramState),
            condition = getCondition(conditionState),
            allSelected = getBooleanState(allSelectedState),
            firstVisibleItemIndex = scrollState.firstVisibleItemIndex,
            firstVisibleItemScrollOffset = scrollState.firstVisibleItemScrollOffset
        )
    )
}

private fun navigateChild(
    navigate: (String, Map<String, Any?>) -> Unit,
    key: String,
    scrollState: LazyListState,
    listState: MutableState<List<SelectChuruListItem>>,
    paramState: MutableState<SelectChuruParam>,
    conditionState: MutableState<SelectChuruCondition>,
    allSelectedState: MutableState<Boolean>,
    router: String,
    param: Map<String, Any?>
) {
    // The snapshot must be stored before navigating, so returning restores the list, filters and
    // scroll position as they were when the user left.
    saveReturnState(key, scrollState, listState, paramState, conditionState, allSelectedState)
    navigate(router, param)
}

private fun exitPage(key: String, onExitState: State<() -> Unit>) {
    // Dropping the snapshot on exit stops a later visit from restoring stale state.
    PageReturnStateStore.remove(key)
    getOnExit(onExitState)()
}

private suspend fun MutableState<List<SelectChuruListItem>>.updateList(
    conditionState: MutableState<SelectChuruCondition>,
    allSelectedState: MutableState<Boolean>,
    reset: Boolean,
    result: Map<String, Any?>
) {
    val data = result["data"].asMap() ?: emptyMap()
    val incoming = data["list"].asMapList().mapIndexed { index, row ->
        val id = row.itemId(index)
        val old = getListItems(this).firstOrNull { it.id == id }
        SelectChuruListItem(
            id = id,
            data = row.toSelectChuruItemData(),
            click = if (reset || old == null) asBoolean(row["click"]) else old.click
        )
    }
    val nextItems = if (reset) {
        incoming
    } else {
        getListItems(this).toMutableList().apply {
            incoming.forEach { item ->
                val oldIndex = indexOfFirst { oldItem -> oldItem.id == item.id }
                // A row already on the list is replaced in place but keeps its earlier click, so a
                // reload never undoes the user's selection; unseen rows are appended, keeping the
                // current order.
                if (oldIndex >= 0) this[oldIndex] = item.copy(click = this[oldIndex].click)
                else add(item)
            }
        }
    }
    setListItems(this, nextItems)
    val conditionObject = data["condition"].asMap() ?: emptyMap()
    setCondition(
        conditionState,
        SelectChuruCondition(
            if (reset) 1 else getCondition(conditionState).currentPage + 1,
            asBoolean(conditionObject["isLastPage"]),
            asInt(conditionObject["total"])
        )
    )
    updateAllSelected(allSelectedState, nextItems)
}
