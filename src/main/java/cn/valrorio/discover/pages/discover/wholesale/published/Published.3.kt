package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.PageReturnStateStore

private fun readParamA(state: MutableState<PublishedParam>): PublishedParam = state.value
private fun readCondition(state: MutableState<PublishedCondition>): PublishedCondition = state.value
private fun readCarRows(state: MutableState<List<PublishedCarRow>>): List<PublishedCarRow> = state.value
private fun readBoolA(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBoolB(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolB(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBoolC(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolC(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readParamB(state: MutableState<PublishedParam>): PublishedParam = state.value
private fun readBoolD(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolD(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBoolE(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolE(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readIntState(state: MutableIntState): Int = state.intValue
private fun readBoolF(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolF(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * All states are read once here, so the stored snapshot holds the values at save time rather than
 * live state.
 */
private fun saveReturnState(
    returnStateKey: String,
    listState: LazyListState,
    scrollState: ScrollState,
    pageParamState: MutableState<PublishedParam>,
    paramState: MutableState<PublishedCondition>,
    carRowsState: MutableState<List<PublishedCarRow>>,
    searchCollapsedState: MutableState<Boolean>
) {
    // carRows is stored as a copy made by toList(), so an in-place change to the list held in
    // carRowsState after saving does not alter the snapshot. The list position is kept as both
    // index and pixel offset, next to the plain scroll value.
    PageReturnStateStore.put(
        returnStateKey,
        PublishedReturnSnapshot(
            pageParam = readParamA(pageParamState),
            paramA = readCondition(paramState),
            carRows = readCarRows(carRowsState).toList(),
            searchCollapsed = readBoolD(searchCollapsedState),
            firstVisibleItemIndex = listState.firstVisibleItemIndex,
            firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset,
            pageScrollValue = scrollState.value
        )
    )
}

/**
 * Stores the current state before opening another page so the screen can be restored after return.
 */
private fun navigateChild(
    onNavigate: (String, Map<String, Any>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    scrollState: ScrollState,
    pageParamState: MutableState<PublishedParam>,
    paramState: MutableState<PublishedCondition>,
    carRowsState: MutableState<List<PublishedCarRow>>,
    searchCollapsedState: MutableState<Boolean>,
    route: String,
    params: Map<String, Any>
) {
    // Saving runs before onNavigate, so the snapshot is taken while this page's state still holds
    // what the user sees.
    saveReturnState(
        returnStateKey = returnStateKey,
        listState = listState,
        scrollState = scrollState,
        pageParamState = pageParamState,
        paramState = paramState,
        carRowsState = carRowsState,
        searchCollapsedState = searchCollapsedState
    )
    onNavigate(route, params)
}

private fun exitPage(returnStateKey: String, onLeavePage: () -> Unit) {
    // The entry is removed before leaving, so a later visit with the same key starts fresh instead
    // of restoring this page's old rows and scroll position.
    PageReturnStateStore.remove(returnStateKey)
    onLeavePage()
}
