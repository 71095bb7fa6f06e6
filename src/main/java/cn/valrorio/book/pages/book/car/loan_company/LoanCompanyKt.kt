/*
 * Helpers for a loan-company picker that read and write Compose state holders passed in by the
 * caller, decide whether editing is offered, load custom items for the current book, and report a
 * chosen name before navigating back. ensureBookThenLoad first fills the book data from the
 * current book when no positive bookId is held, then always hands off to loadCustomItems. That
 * function replaces the item list and may copy the selected name into the pending name. Both
 * suspend and run their service calls on the IO dispatcher, so they must be called from a
 * coroutine.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Does nothing, so it can serve where a no-argument callback is required.
 */
internal fun emptyAction() = Unit

/**
 * Accepts an event name and payload and discards both.
 */
internal fun ignoreEvent(eventName: String, entry: Map<String, Any?>) = Unit

private fun routeState(
    state: MutableState<LoanCompanyRouteState>
): LoanCompanyRouteState = state.value

private fun bookData(
    state: MutableState<LoanCompanyBookData>
): LoanCompanyBookData = state.value

internal fun selectedNameValue(
    state: MutableState<String>
): String = state.value

private fun pendingNameValue(
    state: MutableState<String>
): String = state.value

private fun loanCompanyItemsValue(
    state: MutableState<List<LoanCompanyItem>>
): List<LoanCompanyItem> = state.value

private fun editFlagValue(
    state: MutableState<Boolean>
): Boolean = state.value

private fun setEditFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun dialogFlagValue(
    state: MutableState<Boolean>
): Boolean = state.value

private fun setDialogFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

// Administrators may always edit; partners only when custom items are enabled for the book.
internal fun showEdit(
    state: MutableState<LoanCompanyBookData>
): Boolean {
    return when (bookData(state).bookRole) {
        "管理员" -> true
        "合伙人" -> bookData(state).customItem
        else -> false
    }
}

internal fun emitAndBack(
    state: MutableState<LoanCompanyRouteState>,
    onBack: State<() -> Unit>,
    itemName: String
) {
    val route = routeState(state)
    // The event fires only when a non-blank callback id is present, and the same name goes under
    // three keys. onBack runs afterwards in every case.
    if (route.callbackId.isNotBlank()) {
        EventUtil.fire(
            route.callbackId,
            mapOf(
                "itemName" to itemName,
                "name" to itemName,
                "value" to itemName
            )
        )
    }
    onBack.value()
}

internal suspend fun loadCustomItems(
    logger: Logger,
    bookState: MutableState<LoanCompanyBookData>,
    itemsState: MutableState<List<LoanCompanyItem>>,
    selectedNameState: MutableState<String>,
    pendingNameState: MutableState<String>
) {
    // With a bookId of zero or below there are no items to match against, so the list is cleared
    // and any non-blank selected name is kept as pending.
    if (bookData(bookState).bookId <= 0L) {
        itemsState.value = emptyList()
        if (selectedNameValue(selectedNameState).isNotBlank()) {
            pendingNameState.value = selectedNameValue(selectedNameState)
        }
        return
    }

    try {
        val items = withContext(Dispatchers.IO) {
            bookItemsService.getLoanCompanyItems(bookData(bookState).bookId, true)
        }.map { it.toLoanCompanyItem() }
        itemsState.value = items
        // Keep the selected name as pending when it is not among the loaded items.
        if (items.none { it.itemName == selectedNameValue(selectedNameState) } &&
            selectedNameValue(selectedNameState).isNotBlank()
        ) {
            pendingNameState.value = selectedNameValue(selectedNameState)
        }
    } catch (e: Exception) {
        // On failure the list is cleared, but the pending name is left as it was.
        logger.error("[LoanCompany] load custom items failed", e.message ?: "")
        itemsState.value = emptyList()
    }
}

internal suspend fun ensureBookThenLoad(
    bookState: MutableState<LoanCompanyBookData>,
    logger: Logger,
    itemsState: MutableState<List<LoanCompanyItem>>,
    selectedNameState: MutableState<String>,
    pendingNameState: MutableState<String>
) {
    // The book is fetched only when no positive bookId is held. If getCurrentBook returns null,
    // bookState is unchanged and loading falls into the empty-list branch.
    if (bookData(bookState).bookId <= 0L) {
        val book = withContext(Dispatchers.IO) { bookService.getCurrentBook() }
        if (book != null) {
            val raw = book.jsonData.asLoanCompanyMap() ?: emptyMap()
            val bookset = raw["bookset"].asLoanCompanyMap()
            // managerRole above zero becomes the third flag. customItem is read from the nested
            // bookset map, with the top-level customItem passed as the argument to that
            // conversion.
            bookState.value = LoanCompanyBookData(
                book.bookId,
                book.bookRole,
                book.managerRole > 0,
                bookset?.get("customItem").asLoanCompanyBoolean(raw["customItem"].asLoanCompanyBoolean())
            )
        }
    }
    loadCustomItems(logger, bookState, itemsState, selectedNameState, pendingNameState)
}
