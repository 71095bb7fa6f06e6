package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.shenpi.select.item.toSelectItemData
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun ignoreEntry(key: String, value: Map<String, Any?>) = Unit

private fun ignoreAction() = Unit

private fun MutableState<Boolean>.writeFlagA(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Boolean>.readFlagA(): Boolean = value

private fun MutableState<List<SelectListItem>>.readItems(): List<SelectListItem> = value

private fun MutableState<SelectParam>.readParam(): SelectParam = value

private fun MutableState<SelectCondition>.readCondition(): SelectCondition = value

private fun MutableState<Boolean>.readAllSelected(): Boolean = value

private fun MutableState<Boolean>.writeAllSelected(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Boolean>.readFlagC(): Boolean = value

private fun MutableState<Boolean>.writeFlagC(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Boolean>.readFlagD(): Boolean = value

private fun MutableState<Boolean>.writeFlagD(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Boolean>.readFlagE(): Boolean = value

private fun MutableState<Boolean>.writeFlagE(newValue: Boolean) {
    value = newValue
}

private fun MutableState<String>.readTextA(): String = value

private fun MutableState<String>.readTextB(): String = value

private fun MutableState<String>.readTextC(): String = value

private fun MutableState<Boolean>.readFlagF(): Boolean = value

private fun MutableState<Boolean>.writeFlagF(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Int>.readCount(): Int = value

private fun MutableState<Int>.writeCount(newValue: Int) {
    value = newValue
}

private fun MutableState<String>.readTextD(): String = value

private fun MutableState<String>.readTextE(): String = value

private fun MutableState<Boolean>.readFlagG(): Boolean = value

private fun MutableState<Boolean>.writeFlagG(newValue: Boolean) {
    value = newValue
}

private fun MutableState<SelectPerson>.readPerson(): SelectPerson = value

private val LazyListState.isScrolled: Boolean
    get() = firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset > 100

private fun saveReturnState(
    key: String,
    listState: LazyListState,
    itemsState: MutableState<List<SelectListItem>>,
    paramState: MutableState<SelectParam>,
    conditionState: MutableState<SelectCondition>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
) {
    PageReturnStateStore.put(
        key,
        ShenpiSelectReturnSnapshot(
            items = itemsState.readItems().toList(),
            param = paramState.readParam(),
            condition = conditionState.readCondition(),
            allSelected = allSelectedState.readAllSelected(),
            currentPerson = personState.readPerson(),
            firstVisibleItemIndex = listState.firstVisibleItemIndex,
            firstVisibleItemOffset = listState.firstVisibleItemScrollOffset,
        )
    )
}

private fun navigateChild(
    navigate: (String, Map<String, Any?>) -> Unit,
    key: String,
    listState: LazyListState,
    itemsState: MutableState<List<SelectListItem>>,
    paramState: MutableState<SelectParam>,
    conditionState: MutableState<SelectCondition>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    route: String,
    args: Map<String, Any?>,
) {
    // The snapshot is stored before navigating, so it exists under this key when the child route
    // returns.
    saveReturnState(key, listState, itemsState, paramState, conditionState, allSelectedState, personState)
    navigate(route, args)
}

private fun exitPage(key: String, exitState: State<() -> Unit>) {
    // The stored snapshot is dropped before leaving, so no stale state remains under this key.
    PageReturnStateStore.remove(key)
    exitState.readExitAction().invoke()
}

private fun syncDateButtonText(
    state: MutableState<SelectParam>,
    startState: MutableState<String>,
    endState: MutableState<String>,
    param: SelectParam = state.readParam(),
) {
    startState.writeStartDateText(param.startDate)
    endState.writeEndDateText(param.endDate)
}

private fun updateAllSelected(
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    list: List<SelectListItem> = itemsState.readItems(),
) {
    // An empty list never counts as all selected, even though all() is true on an empty list.
    allSelectedState.writeAllSelected(list.isNotEmpty() && list.all { it.click })
}

private suspend fun loadCurrentBookPerson(): SelectPerson {
    val fallback = currentUserPerson()
    // If the fallback person has no positive id, the runtime user id is used instead.
    val userId = fallback.userId.takeIf { it > 0L } ?: userService.getRuntimeUserId()
    val bookId = bookService.getBookId()
    // Without a valid book and user there is nothing to look up, so the fallback is returned.
    if (bookId <= 0L || userId <= 0L) return fallback
    return withContext(Dispatchers.IO) {
        bookContactService.getContacts(bookId)
    }.firstOrNull { it.userId == userId }
        ?.toSelectPerson(fallback)
        ?: fallback
}

private fun applyCurrentUserDefaults(
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    param: SelectParam,
    currentPerson: SelectPerson = personState.readPerson(),
): SelectParam =
    param.copy(
        proposer = param.proposer
            .withCurrentBookPersonName(currentPerson)
            .takeIf { flagState.readFlagA() }
            ?: currentPerson,
        approver = param.approver
            .withCurrentBookPersonName(currentPerson)
            .takeIf { it.userId > 0L }
            ?: currentPerson,
    )

// A reset replaces the list; otherwise incoming rows are merged in and keep their current selection.
private suspend fun updateList(
    itemsState: MutableState<List<SelectListItem>>,
    conditionState: MutableState<SelectCondition>,
    allSelectedState: MutableState<Boolean>,
    reset: Boolean,
    response: Map<String, Any?>,
) {
    // A missing data object is treated as empty.
    val data = response["data"].asMap().orEmpty()
    val incoming = data["list"].asMapList().mapIndexed { index, item ->
        val id = item.itemId(index)
        SelectListItem(
            id = id,
            data = item.toSelectItemData(),
            click = if (reset) {
                item["click"].asBoolean()
            } else {
                // Rows already on screen keep the user's selection. Only rows not seen before take
                // the server's click flag.
                itemsState.readItems().firstOrNull { it.id == id }?.click ?: item["click"].asBoolean()
            },
        )
    }
    val merged = if (reset) {
        incoming
    } else {
        itemsState.readItems().toMutableList().apply {
            incoming.forEach { incomingItem ->
                val index = indexOfFirst { it.id == incomingItem.id }
                if (index < 0) {
                    add(incomingItem)
                } else {
                    // A known row takes the fresh server data but keeps its current click, and
                    // stays at its original position.
                    this[index] = incomingItem.copy(click = this[index].click)
                }
            }
        }
    }
    itemsState.writeItems(merged)
    val condition = data["condition"].asMap().orEmpty()
    conditionState.writeCondition(
        SelectCondition(
            currentPage = if (reset) 1 else conditionState.readCondition().currentPage + 1,
            isLastPage = condition["isLastPage"].asBoolean(false),
            total = condition["total"].asInt(),
        )
    )
    // Recomputed from the merged list so the all-selected flag matches what is shown.
    updateAllSelected(itemsState, allSelectedState, merged)
}
