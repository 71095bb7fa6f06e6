package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.services.bookService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the custom items of the current book; falls back to the default items when there is
// no book, the service returns nothing, or the request fails.
internal suspend fun getCustomItems(
    logger: Logger,
    customItemsRequestTypeState: MutableState<String>,
    customItemsTitleState: MutableState<String>,
    placeholderState: MutableState<String>,
    bookInfoState: MutableState<CustomItemsBookInfo>,
    customItemsState: MutableState<List<CustomItemsOption>>,
    selectedCustomItemState: MutableState<String>,
    customItemId: MutableState<Long>,
    customItemStatusText: MutableState<String>,
    customItemName: MutableState<String>,
    customItemRemark: MutableState<String>
) {
    // Computed before the book check so the status and placeholder update on every path.
    val desiredText = updateStatusAndPlaceholder(
        customItemsRequestTypeState,
        customItemsTitleState,
        placeholderState
    )
    if (readBookInfo(bookInfoState).bookId <= 0L) {
        val defaults = buildDefaultItems(readType(customItemsRequestTypeState), readTitle(customItemsTitleState))
        customItemsState.value = defaults
        applyCurrentItemInList(
            selectedCustomItemState, customItemId, customItemsRequestTypeState,
            customItemStatusText, customItemName, customItemRemark, defaults, false
        )
        return
    }
    try {
        val serviceItems = withContext(Dispatchers.IO) {
            bookItemsService.getItems(
                readBookInfo(bookInfoState).bookId,
                readType(customItemsRequestTypeState),
                desiredText,
                "",
                true
            )
        }
        val items = serviceItems.map { it.toCustomItemsOption() }
        // An empty result is handled like a failure and replaced by defaults, so the list is never
        // left empty by the service.
        if (items.isNotEmpty()) {
            customItemsState.value = items
            applyCurrentItemInList(
                selectedCustomItemState, customItemId, customItemsRequestTypeState,
                customItemStatusText, customItemName, customItemRemark, items, true
            )
        } else {
            val defaults1 = buildDefaultItems(readType(customItemsRequestTypeState), readTitle(customItemsTitleState))
            customItemsState.value = defaults1
            applyCurrentItemInList(
                selectedCustomItemState, customItemId, customItemsRequestTypeState,
                customItemStatusText, customItemName, customItemRemark, defaults1, false
            )
        }
    } catch (e: Exception) {
        // Only the message is logged; a null message becomes an empty string.
        logger.error("[CustomItems] getCustomItems failed", e.message.orEmpty())
        val defaults2 = buildDefaultItems(readType(customItemsRequestTypeState), readTitle(customItemsTitleState))
        customItemsState.value = defaults2
        applyCurrentItemInList(
            selectedCustomItemState, customItemId, customItemsRequestTypeState,
            customItemStatusText, customItemName, customItemRemark, defaults2, false
        )
    }
}

// Refreshes the book's permissions from the service, falling back to the stored book.
private suspend fun ensureBookAuth(
    logger: Logger,
    bookInfoState: MutableState<CustomItemsBookInfo>
) {
    if (readBookInfo(bookInfoState).bookId <= 0L) {
        return
    }
    var info = readBookInfo(bookInfoState)
    try {
        val refreshed = withContext(Dispatchers.IO) {
            // When refreshPermissions returns null, the plain book lookup is used; if both are
            // null, info stays unchanged.
            bookService.refreshPermissions(readBookInfo(bookInfoState).bookId) ?: bookService.getBookById(readBookInfo(bookInfoState).bookId)
        }
        if (refreshed != null) {
            info = refreshed.toCustomItemsBookInfo(readBookInfo(bookInfoState))
        }
    } catch (e: Exception) {
        logger.error("[CustomItems] ensureBookAuth failed", e.message.orEmpty())
    }
    // Written back even when the request failed or returned null, so the state keeps the
    // previously read info in that case.
    writeBookInfo(bookInfoState, info)
}

/**
 * Order matters: a forced refresh wins even without a book, a missing book never refreshes,
 * missing local permission always refreshes, otherwise refresh only after 15 s. E.g. last check
 * 16_000 ms ago refreshes; exactly 15_000 ms does not.
 */
private fun shouldRefreshBookAuth(
    bookInfoState: MutableState<CustomItemsBookInfo>,
    lastCheckTimeState: MutableState<Long>,
    forceRefresh: Boolean
): Boolean {
    return when {
        forceRefresh -> true
        readBookInfo(bookInfoState).bookId <= 0L -> false
        !hasCustomPermissionByLocal(bookInfoState) -> true
        else -> System.currentTimeMillis() - readLastCheckTime(lastCheckTimeState) > 15_000L
    }
}

private fun hasCustomPermissionByLocal(bookInfoState: MutableState<CustomItemsBookInfo>): Boolean {
    // Any one of the role string match, managerRole or customItem grants permission locally.
    return readBookInfo(bookInfoState).bookRole == "管理员" || readBookInfo(bookInfoState).managerRole || readBookInfo(bookInfoState).customItem
}
