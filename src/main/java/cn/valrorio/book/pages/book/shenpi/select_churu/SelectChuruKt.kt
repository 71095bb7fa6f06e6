/*
 * Drives a selection page for pending churu entries held in Compose state. loadData builds a
 * request from the current parameters, fetches a page of up to 200 rows on Dispatchers.IO and
 * passes the response to updateList, which replaces or merges the list and advances the paging
 * condition. Click flags on items survive merges, and the all-selected flag is recomputed after
 * each update. Before a child page opens, the list, parameters, condition, selection flag and
 * scroll position are stored in PageReturnStateStore under a key, and exitPage removes that entry
 * before leaving.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.shenpi.select_churu.item.toSelectChuruItemData
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.ceil

/**
 * Thin accessors over MutableState that read or write value directly with no extra logic.
 */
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

/**
 * True once the first item has scrolled out of view or the list has moved more than 100 pixels
 * within it; index 0 with offset 150 counts, index 0 with offset 80 does not.
 */
fun LazyListState.isScrolledPast(): Boolean =
    firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset > 100

/**
 * Copies the start and end dates into the two text states; param defaults to the receiver's value,
 * and loadData passes the param it has just stored.
 */
internal fun MutableState<SelectChuruParam>.syncDateButtonText(
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    param: SelectChuruParam = getParam(this)
) {
    startDateState.value = param.startDate
    endDateState.value = param.endDate
}

/**
 * Writes true only when the list has at least one item and every item is clicked, so an empty list
 * never reads as all selected.
 */
internal fun MutableState<List<SelectChuruListItem>>.updateAllSelected(
    allSelectedState: MutableState<Boolean>,
    list: List<SelectChuruListItem> = getListItems(this)
) {
    setBooleanState(allSelectedState, list.isNotEmpty() && list.all { it.click })
}

/**
 * The proposer falls back to the current person unless the flag state says one was chosen; a copy
 * is returned and the input param is left unchanged.
 */
internal fun applyCurrentUserDefaults(
    hasChosenProposerState: MutableState<Boolean>,
    param: SelectChuruParam
): SelectChuruParam {
    val currentPerson = currentUserPerson()
    return param.copy(
        proposer = if (getBooleanState(hasChosenProposerState)) param.proposer else currentPerson,
        // Only an unset approver takes the current person; 全部 from the selector has no id but a name.
        approver = if (param.approver.userId > 0L || param.approver.name.isNotBlank()) param.approver else currentPerson
    )
}

/**
 * The list is copied with toList, and the scroll index and offset are stored too, so a return can
 * restore both the content and the position.
 */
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
            list = getListItems(listState).toList(),
            param = getParam(paramState),
            condition = getCondition(conditionState),
            allSelected = getBooleanState(allSelectedState),
            listIndex = scrollState.firstVisibleItemIndex,
            listOffset = scrollState.firstVisibleItemScrollOffset
        )
    )
}

internal fun navigateChild(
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
    // Saving comes before navigate so the snapshot is in place before the child page opens.
    saveReturnState(key, scrollState, listState, paramState, conditionState, allSelectedState)
    navigate(router, param)
}

/**
 * The snapshot is dropped first so a later visit under the same key does not restore old data; the
 * exit lambda is read from onExitState at call time.
 */
internal fun exitPage(key: String, onExitState: State<() -> Unit>) {
    PageReturnStateStore.remove(key)
    onExitState.value()
}

/**
 * Missing data, list or condition entries in result become empty, which gives an empty page.
 */
private suspend fun MutableState<List<SelectChuruListItem>>.updateList(
    conditionState: MutableState<SelectChuruCondition>,
    allSelectedState: MutableState<Boolean>,
    reset: Boolean,
    result: Map<String, Any?>
) {
    val data = result["data"].asMap() ?: emptyMap()
    // On reset or for a new id the row's own click value is used; otherwise the click already on
    // screen is kept, so a user's selection survives a reload of the same item.
    val incoming = data["list"].asMapList().mapIndexed { index, row ->
        val id = row.itemId(index)
        val old = getListItems(this).firstOrNull { it.id == id }
        SelectChuruListItem(
            id = id,
            item = row.toSelectChuruItemData(),
            click = if (reset || old == null) row["click"].asBoolean() else old.click
        )
    }
    // Reset replaces the list outright; otherwise incoming items are merged by id, with a known id
    // replaced in place keeping its old click and a new id appended.
    val nextItems = if (reset) {
        incoming
    } else {
        getListItems(this).toMutableList().apply {
            incoming.forEach { item ->
                val oldIndex = indexOfFirst { oldItem -> oldItem.id == item.id }
                if (oldIndex >= 0) this[oldIndex] = item.copy(click = this[oldIndex].click)
                else add(item)
            }
        }
    }
    value = nextItems
    val conditionObject = data["condition"].asMap() ?: emptyMap()
    // currentPage restarts at 1 on reset and otherwise counts up from the previous condition, so
    // two load-more calls after a reset give 3; isLastPage and total come from the response.
    conditionState.value = SelectChuruCondition(
        if (reset) 1 else getCondition(conditionState).currentPage + 1,
        conditionObject["isLastPage"].asBoolean(),
        conditionObject["total"].asInt()
    )
    // Recomputed from nextItems rather than re-read from state, so the flag matches the list just
    // written.
    updateAllSelected(allSelectedState, nextItems)
}

// Loads one page of pending churu entries into the list state. A failed attempt is retried
// up to three times, 500 ms apart, before a failure toast is shown.
internal suspend fun loadData(
    isRunning: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    list: MutableState<List<SelectChuruListItem>>,
    isEmpty: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    initialized: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    hasNext: MutableState<Boolean>,
    retry: MutableState<Int>,
    reset: Boolean,
) {
    // A reset is dropped while another reset runs; a load-more is dropped while one is in flight
    // or the last page was reached. The two guards use separate flags, so a running reset does not
    // block a load-more.
    if (reset && getBooleanState(isRunning)) return
    if (!reset && (getBooleanState(isLoadingMore) || getCondition(condition).isLastPage)) return
    if (reset) {
        setBooleanState(isRunning, true)
        // isEmpty is true during a reset only if nothing is shown yet, which lets the screen tell
        // a first load from a refresh.
        setBooleanState(isEmpty, getListItems(list).isEmpty())
    } else {
        setBooleanState(isLoadingMore, true)
    }
    var attempt = 0
    try {
        while (true) {
            try {
                // initialized is the flag that keeps a chosen proposer; when the defaults change
                // the param, it is written back and the date labels are resynced before the
                // request is built.
                val currentParam = applyCurrentUserDefaults(initialized, getParam(param))
                if (currentParam != getParam(param)) {
                    param.value = currentParam
                    param.syncDateButtonText(
                        startDateText,
                        endDateText,
                        currentParam,
                    )
                }
                // Load-more asks for the page after those already held, assuming 200 rows per
                // page: 0 items gives page 1, 400 items gives page 3.
                val requestPage = if (reset) 1 else ceil(getListItems(list).size / 200.0).toInt() + 1
                val request = mapOf(
                    "userId" to userService.runtimeUserId,
                    "bookId" to bookService.bookId,
                    "type" to currentParam.type,
                    "proposer" to currentParam.proposer.toRouteMap(),
                    "approver" to currentParam.approver.toRouteMap(),
                    "startDate" to currentParam.startDate,
                    "endDate" to currentParam.endDate,
                    "currentPage" to requestPage,
                    "pageSize" to 200,
                )
                // Only the post runs on Dispatchers.IO; the state updates that follow resume on
                // the caller's context.
                val response = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>("bill/churu/getWaiting?", request)
                }
                // Only code 200 counts as success, after which the retry counter resets and the
                // loop ends.
                if (response.responseCode() == 200) {
                    list.updateList(condition, hasNext, reset, response)
                    setIntState(retry, 0)
                    break
                }
                // A non-200 response becomes an exception so it takes the same retry path as a
                // network error, carrying the server message or the fallback text.
                throw IllegalStateException(response.messageText("加载失败"))
            } catch (error: Exception) {
                // attempt counts failures: the first three set retry to 1, 2 and 3 and wait 500 ms
                // each, and the fourth shows the toast and ends the loop, so at most four requests
                // are made.
                if (attempt < 3) {
                    attempt++
                    setIntState(retry, attempt)
                    delay(500)
                } else {
                    setIntState(retry, 0)
                    Uni.showFailToast(error.message ?: "加载失败")
                    break
                }
            }
        }
    } finally {
        // Runs on every exit and clears only the flags this call set, so they never stay set
        // after success, final failure or an exception.
        if (reset) {
            setBooleanState(isRunning, false)
            setBooleanState(isEmpty, false)
        } else {
            setBooleanState(isLoadingMore, false)
        }
    }
}
