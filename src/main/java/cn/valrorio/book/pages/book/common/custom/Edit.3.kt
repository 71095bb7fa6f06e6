package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This part of the file holds the state readers and writers for the custom edit page,
// the item sync helpers, and the flows that reload items from the server and add a new one.
// Members used here but declared in other parts:
//   private fun getFetchStatus(type: String, title: String): String
//   private fun getItemStatus(type: String, title: String): String
//   private fun Any.extractCustomEditItems(type: String, itemStatus: String): List<CustomEditItem>
//   private fun List<CustomEditItem>.rebuildIndexes(): List<CustomEditItem>
//   private fun List<CustomEditItem>.toSortList(type: String): List<CustomEditItem>
//   private fun Map<String, Any>.responseCode(): Int
//   private fun Map<String, Any>.responseMessage(defaultValue: String): String
//   private fun setItems(state: MutableState<List<CustomEditItem>>, items: List<CustomEditItem>)
//   private fun setSortedItems(state: MutableState<List<CustomEditItem>>, items: List<CustomEditItem>)
private fun readTitle(state: MutableState<String>): String {
    return state.value
}

private fun readType(state: MutableState<String>): String {
    return state.value
}

private fun readParent(state: MutableState<String>): String {
    return state.value
}

@Suppress("UNUSED_PARAMETER")
private fun ignoreEntry(unusedKey: String, unusedValues: Map<String, Any?>) {
    // Ignores the entry.
}

@Suppress("UNUSED_PARAMETER")
private fun noOp() {
    // Does nothing.
}

private fun readBook(state: MutableState<CustomEditBook>): CustomEditBook {
    return state.value
}

private fun readItems(state: MutableState<List<CustomEditItem>>): List<CustomEditItem> {
    return state.value
}

private fun readSortedItems(state: MutableState<List<CustomEditItem>>): List<CustomEditItem> {
    return state.value
}

private fun readSelectedItem(state: MutableState<CustomEditItem>): CustomEditItem {
    return state.value
}

private fun readDraftName(state: MutableState<String>): String {
    return state.value
}

private fun readDraftRemarks(state: MutableState<String>): String {
    return state.value
}

private fun readDraftSort(state: MutableState<String>): String {
    return state.value
}

private fun readEditingItem(state: MutableState<CustomEditItem?>): CustomEditItem? {
    return state.value
}

private fun readLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun syncItems(
    items: MutableState<List<CustomEditItem>>,
    type: MutableState<String>,
    sortedItems: MutableState<List<CustomEditItem>>,
    rawItems: List<CustomEditItem>
) {
    // Indexes are rebuilt once, and both lists are derived from that same result, so items and
    // sortedItems always carry matching indexes.
    val indexedItems = rawItems.rebuildIndexes()
    setItems(items, indexedItems)
    // The sorted view is built from the re-indexed list, not from rawItems, and its order depends
    // on the current type.
    setSortedItems(sortedItems, indexedItems.toSortList(readType(type)))
}

private fun initItems(
    type: MutableState<String>,
    title: MutableState<String>,
    items: MutableState<List<CustomEditItem>>,
    sortedItems: MutableState<List<CustomEditItem>>,
    response: Any
) {
    // The same status is sent as "itemStatus" when adding, so add and parse agree on it. Fetching
    // uses getFetchStatus instead.
    val itemStatus = getItemStatus(readType(type), readTitle(title))
    val rawItems = response.extractCustomEditItems(
        readType(type),
        itemStatus
    )
    syncItems(items, type, sortedItems, rawItems)
}

private suspend fun reloadItemsFromServer(
    logger: Logger,
    loading: MutableState<Boolean>,
    book: MutableState<CustomEditBook>,
    type: MutableState<String>,
    title: MutableState<String>,
    parent: MutableState<String>,
    items: MutableState<List<CustomEditItem>>,
    sortedItems: MutableState<List<CustomEditItem>>
) {
    // Nothing to reload until the flag is set and a book and type are known.
    if (!readLoading(loading)) return
    // Returns leave the loading flag and both lists unchanged.
    if (readBook(book).bookId <= 0) return
    if (readType(type).isBlank()) return

    try {
        val remoteItems = withContext(Dispatchers.IO) {
            bookItemsService.getItems(
                readBook(book).bookId,
                readType(type),
                getFetchStatus(readType(type), readTitle(title)),
                readParent(parent),
                true
            )
        }
        // Each item's index is its position in the order the server returned.
        val mappedItems = remoteItems.mapIndexed { index, item ->
            CustomEditItem(
                item.id,
                item.displayName,
                item.remarks,
                item.sort,
                index
            )
        }
        // State is written after withContext returns, so it happens on the caller's dispatcher,
        // not on IO.
        syncItems(items, type, sortedItems, mappedItems)
    } catch (e: Exception) {
        // On failure both lists keep their previous contents, and only a log entry is written.
        logger.error("[CustomEdit] reloadItemsFromServer failed", e.message ?: "")
    }
}

private suspend fun doAdd(
    logger: Logger,
    book: MutableState<CustomEditBook>,
    type: MutableState<String>,
    title: MutableState<String>,
    parent: MutableState<String>,
    items: MutableState<List<CustomEditItem>>,
    sortedItems: MutableState<List<CustomEditItem>>,
    name: String
) {
    try {
        Uni.showLoading("正在添加")
        val result = withContext(Dispatchers.IO) {
            val params = mapOf(
                "userId" to userService.user.userId,
                "bookId" to readBook(book).bookId,
                "itemName" to name,
                "itemStatus" to getItemStatus(readType(type), readTitle(title)),
                "itemType" to readType(type),
                "parent" to readParent(parent)
            )
            httpManager.post("customItem/add/item", params)
        }
        // The overlay is closed before the response code is checked, so it closes on both success
        // and failure.
        Uni.hideLoading()
        // Only code 200 counts as success. Any other code shows the server's message, or the
        // default text.
        if (result.responseCode() == 200) {
            Uni.showSuccessToast("新增成功")
            // The list is rebuilt from the add response itself, so a successful add needs no
            // second fetch.
            initItems(type, title, items, sortedItems, result)
        } else {
            Uni.showFailToast(result.responseMessage("新增失败"))
        }
    } catch (e: Exception) {
        logger.error("[CustomEdit] addItem failed", e.message ?: "")
        // An exception skips the hideLoading call above, so the overlay must also be closed here.
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
    }
}
