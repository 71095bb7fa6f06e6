package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil

internal fun defaultOnBack() {
}

internal fun defaultOnNavigate(path: String, params: Map<String, Any?>) {
}

private fun getPageMode(state: MutableState<String>): String = state.value

private fun getEventName(state: MutableState<String>): String = state.value

private fun getBrandEventName(state: MutableState<String>): String = state.value

private fun getSearchText(state: MutableState<String>): String = state.value

private fun getCurrentId(state: MutableState<Long>): Long = state.value

private fun setCurrentId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getCarType(state: MutableState<String>): String = state.value

private fun getSelectedUserId(state: MutableState<Long>): Long = state.value

private fun setSelectedUserId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFilterParam(state: MutableState<ContractFilterParam>): ContractFilterParam = state.value

private fun getContacts(state: MutableState<List<ContractFilterContact>>): List<ContractFilterContact> = state.value

private fun getBookOptions(state: MutableState<List<ContractFilterBookOption>>): List<ContractFilterBookOption> =
    state.value

// Fires the payload on the page's result event, unless no event name was given.
private fun emitEvent(eventNameState: MutableState<String>, payload: Map<String, Any?>) {
    if (getEventName(eventNameState).isNotBlank()) {
        EventUtil.fireSticky(getEventName(eventNameState), payload)
    }
}

/**
 * Keeps only the selected options, in list order, each reduced to its bookId and name.
 */
private fun collectSelectedLinks(bookOptionsState: MutableState<List<ContractFilterBookOption>>): List<Map<String, Any?>> =
    getBookOptions(bookOptionsState).filter { it.selected }.map {
        mapOf("bookId" to it.bookId, "name" to it.name)
    }

private fun onSure(
    bookOptionsState: MutableState<List<ContractFilterBookOption>>,
    eventNameState: MutableState<String>,
    onBackState: State<() -> Unit>,
) {
    // The event is fired before going back, so it goes out even if the page is closed right after.
    // When nothing is selected, an empty "links" list is still sent.
    emitEvent(eventNameState, mapOf("links" to collectSelectedLinks(bookOptionsState)))
    getOnBack(onBackState).invoke()
}

// Toggles the selection of the book at the given index.
private fun onBookTap(bookOptionsState: MutableState<List<ContractFilterBookOption>>, index: Int) {
    // An index outside the list is ignored and leaves the state unchanged.
    if (index >= 0 && index < getBookOptions(bookOptionsState).size) {
        // Stores a new list with only the tapped item copied and flipped, instead of changing the
        // old list in place.
        setBookOptions(
            bookOptionsState,
            getBookOptions(bookOptionsState).mapIndexed { i, option ->
                if (i == index) option.copy(selected = !option.selected) else option
            },
        )
    }
}

private fun onSelectClick(
    selectedUserIdState: MutableState<Long>,
    eventNameState: MutableState<String>,
    onBackState: State<() -> Unit>,
    contact: ContractFilterContact,
) {
    // The chosen user is recorded before the event is fired and the page goes back.
    setSelectedUserId(selectedUserIdState, contact.userId)
    emitEvent(
        eventNameState,
        mapOf(
            "name" to contact.realname.ifBlank { contact.name },
            "userId" to contact.userId,
            "portrait" to contact.portrait,
        ),
    )
    getOnBack(onBackState).invoke()
}

private fun onBrandPick(
    brandEventState: MutableState<String>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
    carTypeState: MutableState<String>,
) {
    // Without a brand event name there is nothing to report back to, so no navigation happens.
    if (getBrandEventName(brandEventState).isBlank()) {
        return
    }
    getOnNavigate(onNavigateState).invoke(
        "pages/common/carsystem/carsystem",
        mapOf(
            "level" to 2,
            "event" to getBrandEventName(brandEventState),
            "layer" to 2,
            "carType" to getCarType(carTypeState),
        ),
    )
}

internal fun onSearchTextChange(searchTextState: MutableState<String>, value: String) {
    // Stores the normalized text rather than the raw input.
    setSearchText(searchTextState, value.normalizeSearchText())
}
