/*
 * Shows a full-screen editor for one book's custom items of a given type, such as payment methods,
 * expense and income items, departments or labels, and lets the user add, rename, delete and
 * reorder them on the server. BookCommonCustomEditPage reads the route parameters into remembered
 * MutableState holders and checks them. It then either applies a pending sticky sort result or
 * reloads the items. The click handlers and the suspend request functions share those same holders
 * and write refreshed lists back through syncItems, which keeps customItems and the shorter
 * sortList in step. Type and title strings pick labels, length limits, server status values and
 * default-item rules from the when-lookups near the end, and tolerant converters turn maps, JSON
 * objects, JSON strings and loose scalars into items and books.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.components.NavBar
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.common.services.getDisplayService
import dev.chrisbanes.haze.HazeState
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.displayService
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server endpoint paths for the item add, delete, modify and sort requests.
 */
private const val API_CUSTOM_ADD_ITEM = "customItem/add/item"
private const val API_CUSTOM_DELETE_ITEM = "customItem/delete/item"
private const val API_CUSTOM_MODIFY_ITEM = "customItem/modify/item"
private const val API_CUSTOM_SORT_ITEM = "customItem/sort/item"
/**
 * Route paths for the add page, used for the soldGuarantee type, and for the sort page.
 */
private const val ROUTE_CUSTOM_ADD = "pages/book/common/custom/add"
private const val ROUTE_CUSTOM_SORT = "pages/book/common/custom/sort"

/**
 * Entry point that forwards every argument unchanged to BookCommonCustomEditPage, as EditPage,
 * CommonCustomEditPageBuilder and CommonCustomEditPage below also do.
 */
@Composable
fun CustomEdit(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonCustomEditPage(params, modifier, onBack, onNavigate)
}

@Composable
fun EditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonCustomEditPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CommonCustomEditPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonCustomEditPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CommonCustomEditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonCustomEditPage(params, modifier, onBack, onNavigate)
}

/**
 * Owns all page state as remembered MutableState holders and passes the holders themselves, not
 * their values, to the helper functions. Background coroutines therefore read current values when
 * they run and write results straight back into the UI. The list is drawn from customItems. The
 * sort button works on sortList.
 */
@Composable
fun BookCommonCustomEditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("CustomEdit") }
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // rememberUpdatedState lets the effects and modal callbacks below call the newest onBack and
    // onNavigate lambdas without restarting when the caller passes new ones.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)

    // The default title also decides expense versus income for the car, newCar and daily types,
    // because only the exact title "编辑支出项目" selects the expense branch in the lookups below.
    val title = remember { mutableStateOf("编辑项目") }
    val type = remember { mutableStateOf("") }
    val parent = remember { mutableStateOf("") }
    val book = remember { mutableStateOf(CustomEditBook()) }
    val customItems = remember { mutableStateOf(emptyList<CustomEditItem>()) }
    val sortList = remember { mutableStateOf(emptyList<CustomEditItem>()) }
    // Holds the target item for both modify and delete. The request functions read its id when
    // they run, not when the row was tapped.
    val editingItem = remember { mutableStateOf(CustomEditItem()) }
    val editName = remember { mutableStateOf("") }
    val editIcon = remember { mutableStateOf("") }
    val editRemark = remember { mutableStateOf("") }
    val deletingItem = remember { mutableStateOf(CustomEditItem()) }
    // Stays false until the route parameters pass the check below. reloadItemsFromServer returns
    // early while it is false, and the custom.initItems listener and the resume refresh are only
    // active once it is true.
    val routeReady = remember { mutableStateOf(false) }
    // What the input modal is for ("add" or "modify") and its title.
    val promptType = remember { mutableStateOf("") }
    val promptTitle = remember { mutableStateOf("") }

    // Keyed on params, so new route parameters rerun the whole parse, check and load sequence.
    LaunchedEffect(params) {
        val routeParams = params.unwrapRouteParams()
        title.value = routeParams["title"].asString("编辑项目").ifBlank { "编辑项目" }
        type.value = routeParams["type"].asString()
        parent.value = routeParams["parent"].asString()

        // A nested "book" map is used only when it yields a positive bookId; otherwise top-level
        // keys are read. For example, {"book": {"bookId": 0}, "bookId": "12"} gives bookId 12 from
        // the top-level string.
        book.value = routeParams["book"].toCustomEditBook().takeIf { it.bookId > 0L }
            ?: CustomEditBook(
                bookId = routeParams["bookId"].asLong(),
                bookRole = routeParams["bookRole"].asBoolean(),
                managerRole = routeParams["managerRole"].asBoolean()
            )

        // Items passed in by the caller are shown at once, read from "customItems" and, when that
        // gives no records, from "items".
        val issueItems = routeParams["customItems"].asRecordList()
        val fallbackItems = if (issueItems.isEmpty()) {
            routeParams["items"].asRecordList()
        } else {
            issueItems
        }
        val newItems = fallbackItems.mapIndexed { index, item -> item.toCustomEditItem(index) }
        // The lists are filled before the check so the caller's items are in place even while the
        // server load is pending.
        syncItems(customItems, type, sortList, newItems)

        // Missing type or a non-positive book id makes the page unusable, so it shows a toast and
        // navigates back without loading anything.
        if (type.value.isBlank() || book.value.bookId <= 0L) {
            Uni.showFailToast("参数错误")
            latestOnBack.value()
            return@LaunchedEffect
        }

        // This must be set before the load below, because reloadItemsFromServer reads this flag
        // and does nothing while it is false.
        routeReady.value = true
        // Apply a pending sticky sort event if there is one, otherwise load the items from the server.
        val key = customEditSortEventKey(book.value.bookId, type.value, title.value, parent.value)
        val sticky = EventUtil.consumeSticky(key)
        if (sticky != null) {
            submitSortPayload(logger, type, customItems, sortList, book, title, parent, routeReady, sticky)
        } else {
            reloadItemsFromServer(logger, routeReady, book, type, title, parent, customItems, sortList)
        }
    }

    // Keyed on the values that identify the item list, so the event listener is removed and
    // registered again whenever the page becomes ready or the book, type, title or parent changes.
    DisposableEffect(routeReady.value, type.value, title.value, parent.value, book.value.bookId) {
        initItemsEffect(routeReady, title, type, customItems, sortList)
    }

    // Re-adds the resume observer whenever the owner or the identifying values change, so the
    // observer always captures the current state holders.
    DisposableEffect(owner, routeReady.value, type.value, title.value, parent.value, book.value.bookId) {
        lifecycleObserverEffect(owner, scope, routeReady, logger, title, type, parent, book, customItems, sortList)
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))
    ) {
        // The navigation bar's bottom inset drives both the footer height and the list's trailing
        // spacer.
        val bottomBar = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // Without a navigation bar the footer keeps a 10dp inset.
        val bottomSize = if (bottomBar > 0.dp) bottomBar else 10.dp
        Column(modifier = Modifier.fillMaxSize()) {
            // Sort opens with sortList, which for car and newCar leaves out the first two items,
            // so those two can't be moved.
            NavBar(title = title.value, onBackClick = latestOnBack.value, rightButton = {
                CustomEditNavAction("排序") { onSortClick(sortList, type, title, book, parent, latestOnNavigate) }
            })
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The placeholder is only an extra list entry, so the footer still shows and stays
                // clickable when there are no items.
                if (customItems.value.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            text = getNoItemText(type.value, title.value),
                            modifier = Modifier.fillMaxWidth().padding(top = 150.dp),
                            color = colorResource(R.color.color_606060),
                            fontSize = getDisplayService().getFontSize(15.0F).sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // The key joins id, name and position, so two items with the same id and name
                // still get distinct keys.
                itemsIndexed(customItems.value, key = { index, item -> "${item.id}-${item.itemName}-$index" }) { index, item ->
                    CustomEditRow(
                        item = item,
                        showTopLine = index == 0,
                        isDefault = isDefaultItem(type.value, item.itemName),
                        onModify = { onModifyClick(scope, logger, book, type, title, customItems, parent, editingItem, sortList, promptType, promptTitle, editName, latestOnNavigate, item) },
                        onDelete = { onDeleteClick(scope, logger, book, type, title, customItems, parent, editingItem, sortList, item) }
                    )
                }
                // Leaves room for the footer drawn over the list.
                item(key = "bottom-space") { Spacer(Modifier.height(54.dp + bottomSize * 2)) }
            }
        }
        // Drawn after the Column inside the same box, so it sits on top of the list at the bottom
        // edge rather than taking layout space from it.
        CustomEditFooter(
            text = getBtnName(type.value, title.value),
            bottomBarExtraHeight = bottomSize,
            bottomPadding = bottomSize,
            onClick = { onAddClick(scope, logger, book, type, title, customItems, parent, editingItem, sortList, promptType, promptTitle, editName, latestOnNavigate) },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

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
internal fun readTitle(state: MutableState<String>): String {
    return state.value
}

internal fun readType(state: MutableState<String>): String {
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

/**
 * Renumbers the items from zero, then stores them and derives the sort list from the same
 * renumbered copy. For example, five car items with indexes 3,7,8,9,12 become 0..4, and
 * sortedItems gets the last three, keeping indexes 2,3,4.
 */
private fun syncItems(
    items: MutableState<List<CustomEditItem>>,
    type: MutableState<String>,
    sortedItems: MutableState<List<CustomEditItem>>,
    rawItems: List<CustomEditItem>
) {
    val indexedItems = rawItems.rebuildIndexes()
    items.value = indexedItems
    sortedItems.value = indexedItems.toSortList(readType(type))
}

/**
 * Replaces both lists with the items found in a server response, using the type and title to
 * choose which list field of the payload to read.
 */
private fun initItems(
    type: MutableState<String>,
    title: MutableState<String>,
    items: MutableState<List<CustomEditItem>>,
    sortedItems: MutableState<List<CustomEditItem>>,
    response: Any?
) {
    val itemStatus = getItemStatus(readType(type), readTitle(title))
    val rawItems = response.extractCustomEditItems(
        readType(type),
        itemStatus
    )
    syncItems(items, type, sortedItems, rawItems)
}

/**
 * Fetches the current items for this book, type, status and parent on the IO dispatcher, then maps
 * them to CustomEditItem with positional indexes and syncs both lists on the caller's context.
 */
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
    if (readBook(book).bookId <= 0) return
    if (readType(type).isBlank()) return

    try {
        // The status sent here comes from getFetchStatus, not getItemStatus, so bookDetail asks
        // for "支出" or "收入" instead of "投入" or "转出".
        val remoteItems = withContext(Dispatchers.IO) {
            bookItemsService.getItems(
                readBook(book).bookId,
                readType(type),
                getFetchStatus(readType(type), readTitle(title)),
                readParent(parent),
                true
            )
        }
        // Each remote item's displayName becomes itemName, and index is its position in the
        // response.
        val mappedItems = remoteItems.mapIndexed { index, item ->
            CustomEditItem(
                item.id,
                item.displayName,
                item.remarks,
                item.sort,
                index
            )
        }
        syncItems(items, type, sortedItems, mappedItems)
    } catch (e: Exception) {
        // Any failure is only logged, and both lists keep their previous contents.
        logger.error("[CustomEdit] reloadItemsFromServer failed", e.message ?: "")
    }
}

/**
 * Posts a new item name with the user, book, type, status and parent, then takes the refreshed
 * list from the response body rather than fetching again.
 */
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
        // The loading indicator is hidden on both the success path and the exception path, so
        // every outcome clears it.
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
            httpManager.post<Map<String, Any?>>("customItem/add/item", params)
        }
        Uni.hideLoading()
        // responseCode reads "code" and falls back to "status", so either kind of reply counts as
        // success at 200.
        if (result.responseCode() == 200) {
            Uni.showSuccessToast("新增成功")
            initItems(type, title, items, sortedItems, result)
        } else {
            Uni.showFailToast(result.responseMessage("新增失败"))
        }
    } catch (e: Exception) {
        logger.error("[CustomEdit] addItem failed", e.message ?: "")
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
    }
}

// Sends a renamed item to the server, reports the outcome and refreshes the item lists.
private suspend fun bookCommonCustomEditPageDoModify(
    logger: Logger,
    book: MutableState<CustomEditBook>,
    curItem: MutableState<CustomEditItem>,
    type: MutableState<String>,
    parent: MutableState<String>,
    parentName: MutableState<String>,
    itemsObj: MutableState<List<CustomEditItem>>,
    otherItems: MutableState<List<CustomEditItem>>,
    rawName: String
) {
    try {
        Uni.showLoading("正在修改")
        val map = withContext(Dispatchers.IO) {
            // Unlike add, the request sends the itemId of curItem as read when the coroutine runs
            // and no itemStatus.
            httpManager.post<Map<String, Any?>>(
                "customItem/modify/item", mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to book.value.bookId,
                    "itemId" to curItem.value.id,
                    "itemName" to rawName,
                    "itemType" to type.value,
                    "parent" to parent.value
                )
            )
        }
        Uni.hideLoading()
        if (map.responseCode() == 200) {
            Uni.showSuccessToast("修改成功")
            // The parentName argument takes the title state here, as executePromptSave passes it,
            // so initItems works out the item status from the page title.
            initItems(
                type,
                parentName,
                itemsObj,
                otherItems,
                map
            )
        } else {
            Uni.showFailToast(map.responseMessage("修改失败"))
        }
    } catch (e: Exception) {
        logger.error("[CustomEdit] modifyItem failed", e.message ?: "")
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
    }
}

// Removes the selected item on the server, reports the outcome and refreshes the item lists.
// Items without a server id are skipped.
suspend fun bookCommonCustomEditPageDoDeleteItem(
    logger: Logger,
    deleteItem: MutableState<CustomEditItem>,
    book: MutableState<CustomEditBook>,
    type: MutableState<String>,
    parent: MutableState<String>,
    parentName: MutableState<String>,
    itemsObj: MutableState<List<CustomEditItem>>,
    otherItems: MutableState<List<CustomEditItem>>
) {
    // A default CustomEditItem has id 0 here, so a delete with no item chosen is a no-op.
    if (deleteItem.value.id <= 0) {
        return
    }
    try {
        Uni.showLoading("正在删除")
        val map = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "customItem/delete/item", mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to book.value.bookId,
                    "itemId" to deleteItem.value.id,
                    "itemType" to type.value,
                    "parent" to parent.value
                )
            )
        }
        Uni.hideLoading()
        if (map.responseCode() == 200) {
            Uni.showSuccessToast("删除成功")
            initItems(
                type,
                parentName,
                itemsObj,
                otherItems,
                map
            )
        } else {
            // A rejected delete shows the server's message in a modal with no cancel button, while
            // rejected add and modify calls use a toast.
            Uni.showModal("提示", map.responseMessage("删除失败"), showCancel = false)
        }
    } catch (e: Exception) {
        logger.error("[CustomEdit] deleteItem failed", e.message ?: "")
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
    }
}

/**
 * Checks and cleans the text typed into the modal, then starts the add or modify request on the
 * page scope according to promptType.
 */
private fun executePromptSave(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    parent: MutableState<String>, customItems: MutableState<List<CustomEditItem>>,
    sortList: MutableState<List<CustomEditItem>>, curItem: MutableState<CustomEditItem>,
    promptType: MutableState<String>, rawContent: String
) {
    // Trimming comes before the digit check, so surrounding spaces never block a name, but any
    // digit inside does for car, newCar and bookDetail.
    val sanitized = rawContent.trim()
    if (requiresNoNumber(type.value) && sanitized.hasNumber()) {
        Uni.showToast("名称内不能含有数字")
        return
    }
    // Input that is blank after trimming is dropped silently with no toast.
    if (sanitized.isNotBlank()) {
        // For example, "  油费😀 " is trimmed to "油费😀", and the emoji's surrogate pair is stripped to
        // give "油费". Input made only of stripped symbols becomes blank and shows the name error
        // toast.
        val name = sanitized.sanitizeCustomName()
        if (name.isNotBlank()) {
            // Any other promptType value does nothing.
            if (promptType.value == "add") {
                scope.launch { doAdd(logger, book, type, title, parent, customItems, sortList, name) }
            } else if (promptType.value == "modify") {
                scope.launch { bookCommonCustomEditPageDoModify(logger, book, curItem, type, parent, title, customItems, sortList, name) }
            }
        } else {
            Uni.showFailToast("名称错误，请检查")
        }
    }
}

/**
 * Renaming items of the types listed in shouldConfirmModify asks for a second confirmation first,
 * because the new name replaces the old one wherever it was used. Adds and other types save at
 * once.
 */
private fun onPromptConfirm(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    parent: MutableState<String>, customItems: MutableState<List<CustomEditItem>>,
    sortList: MutableState<List<CustomEditItem>>, curItem: MutableState<CustomEditItem>,
    promptType: MutableState<String>, rawContent: String
) {
    if (shouldConfirmModify(promptType.value, type.value)) {
        Uni.showModal(
            title = "注意",
            content = "确定修改吗？（修改之后以前使用原名称的都将变成修改后的名称）",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = { result ->
                if (result.confirm) {
                    executePromptSave(scope, logger, book, type, title, parent, customItems, sortList, curItem, promptType, rawContent)
                }
            }
        )
    } else {
        executePromptSave(scope, logger, book, type, title, parent, customItems, sortList, curItem, promptType, rawContent)
    }
}

/**
 * Opens an editable system-style modal prefilled with modalContent, which is empty for add and the
 * current name for modify. Its length limit comes from getMaxLen, and the typed text goes to
 * onPromptConfirm only when the user confirms.
 */
private fun openEditModal(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    modalTitle: MutableState<String>, parent: MutableState<String>, customItems: MutableState<List<CustomEditItem>>,
    sortList: MutableState<List<CustomEditItem>>, curItem: MutableState<CustomEditItem>,
    promptType: MutableState<String>, modalContent: MutableState<String>
) {
    Uni.showModal(
        title = modalTitle.value,
        content = modalContent.value,
        editable = true,
        showCancel = true,
        cancelText = "取消",
        confirmText = "保存",
        placeholderText = "请输入",
        maxLength = getMaxLen(type.value),
        success = { result ->
            if (result.confirm) {
                onPromptConfirm(scope, logger, book, type, title, parent, customItems, sortList, curItem, promptType, result.content)
            }
        }
    )
}

// Sold guarantee items are edited on the add page instead of the input modal.
private fun openSoldGuaranteeAdd(
    navigateTo: State<(String, Map<String, Any?>) -> Unit>,
    book: MutableState<CustomEditBook>,
    modalTitle: MutableState<String>,
    type: MutableState<String>,
    customItems: MutableState<List<CustomEditItem>>,
    title: MutableState<String>,
    parent: MutableState<String>,
    item: CustomEditItem? = null
) {
    // The add page gets the book, the current list, the status and the length limit. The type sent
    // is always "soldGuarantee", and an "item" entry is added only when modifying.
    navigateTo.value("pages/book/common/custom/add", buildMap {
        put("book", book.value.toRouteMap())
        put("title", modalTitle.value)
        put("name", "售后质保类型")
        put("maxLen", getMaxLen(type.value))
        put("items", customItems.value.map { it.toRouteMap() })
        put("itemStatus", getItemStatus(type.value, title.value))
        put("parent", parent.value)
        put("type", "soldGuarantee")
        if (item != null) put("item", item.toRouteMap())
    })
}

/**
 * Sets the modal title, mode and empty content before opening anything, because openEditModal
 * reads modalTitle and modalContent as it is called and the confirm callback reads promptType
 * later.
 */
internal fun onAddClick(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    customItems: MutableState<List<CustomEditItem>>, parent: MutableState<String>,
    curItem: MutableState<CustomEditItem>, sortList: MutableState<List<CustomEditItem>>,
    promptType: MutableState<String>, modalTitle: MutableState<String>, modalContent: MutableState<String>,
    navigateTo: State<(String, Map<String, Any?>) -> Unit>
) {
    // false selects the add wording, for example "新增支付方式" for payType.
    modalTitle.value = getPromptTitle(
        type.value, title.value, false)
    promptType.value = "add"
    modalContent.value = ""

    if (type.value == "soldGuarantee") {
        openSoldGuaranteeAdd(navigateTo, book, modalTitle, type, customItems, title, parent)
    } else {
        openEditModal(scope, logger, book, type, title, modalTitle, parent, customItems, sortList, curItem, promptType, modalContent)
    }
}

/**
 * Records the tapped item in curItem first so the later modify request sends its id, then prefills
 * the modal with the current name.
 */
private fun onModifyClick(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    customItems: MutableState<List<CustomEditItem>>, parent: MutableState<String>,
    curItem: MutableState<CustomEditItem>, sortList: MutableState<List<CustomEditItem>>,
    promptType: MutableState<String>, modalTitle: MutableState<String>, modalContent: MutableState<String>,
    navigateTo: State<(String, Map<String, Any?>) -> Unit>, item: CustomEditItem
) {
    curItem.value = item
    modalTitle.value = getPromptTitle(
        type.value, title.value, true)
    promptType.value = "modify"
    modalContent.value = item.itemName

    if (type.value == "soldGuarantee") {
        openSoldGuaranteeAdd(navigateTo, book, modalTitle, type, customItems, title, parent, item)
    } else {
        openEditModal(scope, logger, book, type, title, modalTitle, parent, customItems, sortList, curItem, promptType, modalContent)
    }
}

/**
 * Shows a type-specific warning and, on confirmation, launches the delete. The shared curItem is
 * read when the coroutine runs.
 */
private fun onDeleteClick(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    customItems: MutableState<List<CustomEditItem>>, parent: MutableState<String>,
    curItem: MutableState<CustomEditItem>, sortList: MutableState<List<CustomEditItem>>,
    item: CustomEditItem
) {
    curItem.value = item
    Uni.showModal(
        title = "注意",
        content = createDeleteMessage(type.value, item.itemName),
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                // The title state fills the parentName argument, so the response is parsed with
                // the page's item status.
                scope.launch { bookCommonCustomEditPageDoDeleteItem(logger, curItem, book, type, parent, title, customItems, sortList) }
            }
        }
    )
}

/**
 * Applies a result returned by the sort page: it updates the local lists at once, posts the moved
 * item and its new predecessor to the server, and always reloads from the server afterwards,
 * whether the post succeeds, is rejected or throws.
 */
private suspend fun submitSortPayload(
    logger: Logger,
    editTypeState: MutableState<String>,
    itemsState: MutableState<List<CustomEditItem>>,
    listState: MutableState<List<CustomEditItem>>,
    bookState: MutableState<CustomEditBook>,
    formTitleState: MutableState<String>,
    parentState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    payload: Any?,
) {
    // Records are ordered by their "index" field when present, otherwise by their position in the
    // payload list.
    val payloadMap = payload.asMap() ?: emptyMap()
    val sortedItems = payloadMap["list"]
        .asRecordList()
        .mapIndexed { index, item -> item.toCustomEditItem(index) }
        .sortedBy { it.index }
    // An empty or unreadable list leaves everything unchanged and sends nothing.
    if (sortedItems.isEmpty()) return

    // The moved item comes from "data.id" and falls back to the first item with a positive id.
    // With no usable id the sort is dropped.
    var itemId = payloadMap["data"].asMap()?.get("id").asLong()
    if (itemId <= 0L) itemId = sortedItems.firstOrNull { it.id > 0L }?.id ?: 0L
    if (itemId <= 0L) return

    // For example, with sorted ids [5,9,3] and moved item 9 but no "frontData", frontItemId
    // becomes 5. If the moved item is first, frontItemId stays 0.
    var frontItemId = payloadMap["frontData"].asMap()?.get("id").asLong()
    if (frontItemId <= 0L) {
        // Without an explicit front item, use the item sorted just before the moved one
        val index = sortedItems.indexOfFirst { it.id == itemId }
        if (index > 0) frontItemId = sortedItems[index - 1].id
    }
    // The sort page only saw sortList, so for car types the two leading items are put back in
    // front. For example, current [A,B,C,D,E] with returned [E,C,D] gives [A,B,E,C,D] locally.
    val submitList = if (editTypeState.value == "car" || editTypeState.value == "newCar") {
        itemsState.value.take(2) + sortedItems
    } else {
        sortedItems
    }
    // The local lists are updated before the request so the new order shows at once. The server
    // still receives only the sorted part.
    syncItems(itemsState, editTypeState, listState, submitList)

    logger.info("[CustomEdit] submit sort itemId=$itemId frontItemId=$frontItemId listSize=${sortedItems.size} type=${editTypeState.value}")
    try {
        Uni.showLoading("请稍候")
        val response: Map<String, Any?> = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "customItem/sort/item",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to bookState.value.bookId,
                    "itemId" to itemId,
                    "frontItemId" to frontItemId,
                    "list" to sortedItems.map { it.toRouteMap() },
                    "itemStatus" to getItemStatus(editTypeState.value, formTitleState.value),
                    "itemType" to editTypeState.value,
                    "parent" to parentState.value,
                )
            )
        }
        Uni.hideLoading()
        // A non-200 code shows the server message. Success shows no toast and relies on the reload
        // below.
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.responseMessage("排序失败"))
        }
        // loadingState is the page's ready flag, so this reload only runs when the page is ready.
        reloadItemsFromServer(logger, loadingState, bookState, editTypeState, formTitleState, parentState, itemsState, listState)
    } catch (error: Exception) {
        logger.error("[CustomEdit] sortItem failed", error.message ?: "")
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
        reloadItemsFromServer(logger, loadingState, bookState, editTypeState, formTitleState, parentState, itemsState, listState)
    }
}

/**
 * Opens the sort page with the given list, which the page passes as sortList, and registers a
 * sticky event key that the sort page reports back on. The result is picked up on resume or on the
 * next launch.
 */
internal fun onSortClick(
  items: MutableState<List<CustomEditItem>>,
  type: MutableState<String>,
  title: MutableState<String>,
  book: MutableState<CustomEditBook>,
  parent: MutableState<String>,
  sendRoute: State<(String, Map<String, Any?>) -> Unit>
) {
  // For car types with three items, sortList holds just one item and still opens the page, while
  // an empty sortList only shows the no-items text.
  if (items.value.isEmpty()) {
    Uni.showToast(getNoItemText(type.value, title.value))
    return
  }
  val sortEvent = customEditSortEventKey(
    bookId = book.value.bookId,
    type = type.value,
    title = title.value,
    parent = parent.value
  )
  // Drop any stale sort result before opening the sort page
  EventUtil.consumeSticky(sortEvent)
  // The same key is sent as both event and callbackId, and the sticky and retain flags are set, so
  // the result can wait until this page reads it with consumeSticky.
  sendRoute.value(
    "pages/book/common/custom/sort",
    mapOf(
      "event" to sortEvent,
      "callbackId" to sortEvent,
      "stickyEvent" to true,
      "retainEvent" to true,
      "list" to items.value.map { item -> item.toRouteMap() }
    )
  )
}

/**
 * Registers a custom.initItems listener that replaces both lists with the event data, only while
 * the page is ready. Before that it registers nothing and disposes as a no-op.
 */
private fun DisposableEffectScope.initItemsEffect(
  isInitialized: MutableState<Boolean>,
  title: MutableState<String>,
  type: MutableState<String>,
  items: MutableState<List<CustomEditItem>>,
  editItems: MutableState<List<CustomEditItem>>
) = if (!isInitialized.value) {
  onDispose {}
} else {
  // Incoming data goes through the same parsing as server responses, so it may be a list, a map
  // with a "data" field or a JSON string.
  val channel = EventUtil.on("custom.initItems") { data ->
    initItems(type, title, items, editItems, data)
  }
  onDispose {
    EventUtil.off(channel)
  }
}

/**
 * Observes the page lifecycle and, on each ON_RESUME while ready, runs resumeRefresh on the page
 * scope. The observer is removed on dispose.
 */
private fun DisposableEffectScope.lifecycleObserverEffect(
  lifecycleOwner: LifecycleOwner,
  scope: CoroutineScope,
  isInitialized: MutableState<Boolean>,
  log: Logger,
  title: MutableState<String>,
  type: MutableState<String>,
  parent: MutableState<String>,
  book: MutableState<CustomEditBook>,
  items: MutableState<List<CustomEditItem>>,
  editItems: MutableState<List<CustomEditItem>>
) = run {
  // Reload the items whenever the page comes back to the foreground
  val observer = LifecycleEventObserver { _, event ->
    if (event == Lifecycle.Event.ON_RESUME && isInitialized.value) {
      scope.launch {
        resumeRefresh(log, isInitialized, title, type, items, editItems, parent, book)
      }
    }
  }
  // Adding the observer while the owner is already resumed delivers ON_RESUME at once, so a
  // refresh also runs right after registration.
  lifecycleOwner.lifecycle.addObserver(observer)
  onDispose {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}

/**
 * On resume a pending sticky sort result is applied first; otherwise the items are reloaded.
 */
private suspend fun resumeRefresh(
  log: Logger,
  isInitialized: MutableState<Boolean>,
  title: MutableState<String>,
  type: MutableState<String>,
  items: MutableState<List<CustomEditItem>>,
  editItems: MutableState<List<CustomEditItem>>,
  parent: MutableState<String>,
  book: MutableState<CustomEditBook>
) {
  val sticky = EventUtil.consumeSticky(customEditSortEventKey(book.value.bookId, type.value, title.value, parent.value))
  if (sticky != null) {
    submitSortPayload(log, type, items, editItems, book, title, parent, isInitialized, sticky)
  } else {
    reloadItemsFromServer(log, isInitialized, book, type, title, parent, items, editItems)
  }
}

/**
 * Text button for the navigation bar's right slot, 44dp tall with horizontal padding, and scaled
 * by the display service font size.
 */
@Composable
private fun CustomEditNavAction(text: String, onClick: () -> Unit) {
    val displayService = getDisplayService()
    Row(
        modifier = Modifier
            .height(44.dp)
            .padding(horizontal = 8.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16.0F).sp
        )
    }
}

// One item row: the item name, plus modify and delete actions unless the item is a default one.
@Composable
private fun CustomEditRow(item: CustomEditItem, showTopLine: Boolean, isDefault: Boolean, onModify: () -> Unit, onDelete: () -> Unit) {
    val divider = colorResource(id = R.color.color_DCDCDC)
    // Default items, as judged by isDefaultItem, are drawn in the highlight colour and get no
    // modify or delete actions, so they can't be renamed or removed from this page.
    val textColor = colorResource(id = if (isDefault) R.color.color_C40000 else R.color.color_272727)
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF))) {
        if (showTopLine) DividerLine(divider)
        Row(
            modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).padding(vertical = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long names are cut to one line with an ellipsis at 225dp so the action pair always
            // fits on the same row.
            Text(item.itemName, modifier = Modifier.padding(start = 15.dp).widthIn(max = 225.dp), color = textColor, fontSize = getDisplayService().getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
            if (!isDefault) {
                // Two 56.25dp actions fill the 112.5dp group, and the end padding sits inside that
                // fixed width.
                Row(modifier = Modifier.width(112.5.dp).padding(end = 15.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("修改", modifier = Modifier.width(56.25.dp).clickable(onClick = onModify), color = colorResource(id = R.color.color_272727), fontSize = getDisplayService().getFontSize(15f).sp, textAlign = TextAlign.Center)
                    Text("删除", modifier = Modifier.width(56.25.dp).clickable(onClick = onDelete), color = colorResource(id = R.color.color_C40000), fontSize = getDisplayService().getFontSize(15f).sp, textAlign = TextAlign.Center)
                }
            }
        }
        DividerLine(divider)
    }
}

/**
 * Name length limit for label-like types, used by getMaxLen, while most other types use
 * JX_NAME_MAX_LEN.
 */
const val LABEL_MAX_LEN = 20

const val JX_NAME_MAX_LEN = 10

/**
 * Fixed bottom bar with a top hairline and a rounded full-width button. Its height grows by
 * bottomBarExtraHeight and its content is pushed up by bottomPadding, so the 42dp button clears
 * the navigation bar.
 */
@Composable
private fun CustomEditFooter(
    text: String,
    bottomBarExtraHeight: Dp,
    bottomPadding: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dividerColor = colorResource(R.color.color_DCDCDC)
    // With a 24dp inset the bar is 78dp tall, with 6dp top padding and 24dp bottom padding, and
    // the list's spacer is 102dp.
    Row(
        modifier = modifier.fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .height(54.dp + bottomBarExtraHeight)
            .drawBehind {
                // Top border line across the full width.
                val y = 0f
                val startX = 0f
                val endX = size.width
                drawLine(
                    color = dividerColor,
                    start = Offset(startX, y),
                    end = Offset(endX, y),
                    strokeWidth = 0.5.dp.toPx(),
                )
            }
            .padding(top = 6.dp, bottom = bottomPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The button takes 87% of the bar width, and clipping comes before background and
        // clickable so both the fill and the ripple follow the 21dp corners.
        Row(
            modifier = Modifier.fillMaxWidth(0.87f).height(42.dp).clip(RoundedCornerShape(21.dp))
                .background(colorResource(R.color.color_C40000)).clickable { onClick() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.add_item),
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
            Spacer(modifier = Modifier.width(7.5.dp))
            Text(
                text = text,
                color = Color.White,
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun DividerLine(color: Color) {
    Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(color))
}

/**
 * Builds the sticky event key from bookId, trimmed type, item status and the hash of the trimmed
 * parent. For example, book 7, type "car" and title "编辑支出项目" give
 * "sort-item.custom-edit.7.car.支出." followed by the parent hash. Titles that map to the same
 * status share a key.
 */
private fun customEditSortEventKey(bookId: Long, type: String, title: String, parent: String): String {
    val itemStatus = getItemStatus(type, title)
    return "sort-item.custom-edit.$bookId.${type.trim()}.$itemStatus.${parent.trim().hashCode()}"
}

/**
 * Status sent when fetching items. Car-type and daily pages ask for "支出" only with the exact title
 * "编辑支出项目", bookDetail asks for "支出" only with "编辑投入事项", and every other type asks for "全部".
 */
private fun getFetchStatus(type: String, title: String): String {
    return when (type) {
        "car", "newCar", "daily" -> if (title == "编辑支出项目") "支出" else "收入"

        "bookDetail" -> if (title == "编辑投入事项") "支出" else "收入"

        else -> "全部"
    }
}

/**
 * Status stored with items. It matches getFetchStatus for car types, uses "投入" or "转出" for
 * bookDetail, fixes soldCost and soldSale, and is empty for other types.
 */
private fun getItemStatus(type: String, title: String): String {
    return when (type) {
        "car", "newCar", "daily" -> if (title == "编辑支出项目") "支出" else "收入"

        "bookDetail" -> if (title == "编辑投入事项") "投入" else "转出"

        "soldCost" -> "支出"
        "soldSale" -> "收入"

        else -> ""
    }
}

/**
 * Longest name accepted by the input modal and passed to the add page. For example, "label" allows
 * 20, "kaipiao" 50 and "payType" falls to 10.
 */
private fun getMaxLen(type: String): Int {
    return when (type) {
        "carChannel", "customerSource", "carport", "label" -> LABEL_MAX_LEN

        "kaipiao" -> 50

        "soldGuarantee" -> 50

        else -> JX_NAME_MAX_LEN
    }
}

/**
 * Footer button text per type. Where expense and income differ, only the exact expense title picks
 * the expense wording.
 */
private fun getBtnName(type: String, title: String = "") = when (type) {
    "payType" -> "新增支付方式"
    "kaipiao" -> "新建名称"
    "newCar" -> if (title == "编辑支出项目") "新增支出项" else "新增收入项"
    "car" -> if (title == "编辑支出项目") "新增支出项" else "新增收入项"
    "daily" -> if (title == "编辑支出项目") "新增支出项" else "新增收入项"
    "depart" -> "新增部门"
    "departJob" -> "新增岗位"
    "label" -> "新增车辆标签"
    "vehicletype" -> "新增车辆类型"
    "carport" -> "添加停放门店/场地"
    "loanCompany" -> "添加车贷公司"
    "soldCost" -> "新增支出项目"
    "soldSale" -> "新增收入项目"
    "soldGuarantee" -> "新增售后质保类型"
    "soldName" -> "新增售后主题"
    "soldShop" -> "新增售后门店"
    "bookDetail" -> if (title == "编辑投入事项") "新增投入事项名称" else "新增转出事项名称"
    "customerSource" -> "新增客户来源"
    "carChannel" -> "新增收车渠道"
    else -> "新增项目"
}

/**
 * Empty-list text, shown in the list placeholder and in the toast when sort is tapped with nothing
 * to sort.
 */
private fun getNoItemText(type: String, title: String = "") = when (type) {
    "payType" -> "暂无支付方式"
    "kaipiao" -> "暂无项目"
    "newCar" -> if (title == "编辑支出项目") "暂无支出项目" else "暂无收入项目"
    "car" -> if (title == "编辑支出项目") "暂无支出项目" else "暂无收入项目"
    "daily" -> if (title == "编辑支出项目") "暂无支出项目" else "暂无收入项目"
    "depart" -> "暂无部门"
    "departJob" -> "暂无岗位"
    "label" -> "暂无车辆标签"
    "vehicletype" -> "暂无车辆类型"
    "carport" -> "暂无停放门店/场地"
    "loanCompany" -> "暂无车贷公司"
    "soldCost" -> "暂无支出项目"
    "soldSale" -> "暂无收入项目"
    "soldGuarantee" -> "暂无售后质保类型"
    "soldName" -> "暂无售后主题"
    "soldShop" -> "暂无售后门店"
    "bookDetail" -> if (title == "编辑投入事项") "暂无投入事项" else "暂无转出事项"
    "customerSource" -> "暂无客户来源"
    "carChannel" -> "暂无收车渠道"
    else -> "暂无项目"
}

/**
 * Modal title per type, with isModify choosing between the modify and add wording.
 */
private fun getPromptTitle(type: String, title: String, isModify: Boolean) = when (type) {
    "payType" -> if (isModify) "修改支付方式" else "新增支付方式"
    "kaipiao" -> if (isModify) "修改名称" else "新建名称"
    "newCar" -> if (title == "编辑支出项目") {
        if (isModify) "修改支出项" else "新增支出项"
    } else {
        if (isModify) "修改收入项" else "新增收入项"
    }
    "car" -> if (title == "编辑支出项目") {
        if (isModify) "修改支出项" else "新增支出项"
    } else {
        if (isModify) "修改收入项" else "新增收入项"
    }
    "daily" -> if (title == "编辑支出项目") {
        if (isModify) "修改支出项" else "新增支出项"
    } else {
        if (isModify) "修改收入项" else "新增收入项"
    }
    "depart" -> if (isModify) "修改部门" else "新增部门"
    "departJob" -> if (isModify) "修改岗位" else "新增岗位"
    "label" -> if (isModify) "修改车辆标签" else "新增车辆标签"
    "vehicletype" -> if (isModify) "修改车辆类型" else "新增车辆类型"
    "carport" -> if (isModify) "修改停放门店/场地" else "添加停放门店/场地"
    "loanCompany" -> if (isModify) "修改车贷公司" else "添加车贷公司"
    "soldCost" -> if (isModify) "修改支出项目" else "新增支出项目"
    "soldName" -> if (isModify) "修改售后主题" else "新增售后主题"
    "soldSale" -> if (isModify) "修改收入项目" else "新增收入项目"
    "soldGuarantee" -> if (isModify) "修改售后质保类型" else "新增售后质保类型"
    "soldShop" -> if (isModify) "修改售后门店" else "新增售后门店"
    "bookDetail" -> if (title == "编辑投入事项") {
        if (isModify) "修改投入事项" else "新增投入事项"
    } else {
        if (isModify) "修改转出事项" else "新增转出事项"
    }
    "customerSource" -> if (isModify) "修改客户来源" else "新增客户来源"
    "carChannel" -> if (isModify) "修改收车渠道" else "新增收车渠道"
    else -> if (isModify) "修改项目" else "新增项目"
}

/**
 * Names that the row treats as fixed per type. The match is an exact, case-sensitive comparison
 * with the stored name, so a name with extra spaces is not treated as default.
 */
internal fun isDefaultItem(type: String, itemName: String): Boolean = when (type) {
    "payType" -> itemName == "其他"
    "newCar" -> setOf("销售价", "收车价", "其他成本", "其他收入").contains(itemName)
    "car" -> setOf("销售价", "收车价", "其他成本", "其他收入").contains(itemName)
    "daily" -> setOf("其他支出", "其他收入").contains(itemName)
    "depart" -> itemName == "部门"
    "departJob" -> itemName == "岗位"
    "soldCost" -> itemName == "发动机机油"
    "soldSale" -> itemName == "其他收入"
    "bookDetail" -> setOf("投入金额", "转出金额").contains(itemName)
    "customerSource" -> itemName == "其他来源"
    "carChannel" -> setOf("寄售", "同行操作", "置换").contains(itemName)
    else -> false
}

/**
 * Five types warn that records already using the item are deleted along with it. Any other type
 * asks plainly, quoting the item name.
 */
private fun createDeleteMessage(type: String, itemName: String): String {
    val typeName = when(type) {
        "kaipiao" -> "开票过户"
        "label" -> "车辆标签"
        "carport" -> "停放门店/场地"
        "customerSource" -> "客户来源"
        "carChannel" -> "收车渠道"
        else -> ""
    }
    return if (typeName.isBlank()){
        "确定删除“${itemName}”项目吗？"
    }else{
        "确定删除吗？删除该${typeName}之后，之前已经使用了该${typeName}的将被一起删除掉！"
    }
}

/**
 * Only renames, never adds, of these eight types go through the extra confirmation.
 */
private fun shouldConfirmModify(promptType: String, type: String): Boolean {
    return promptType == "modify" && type in setOf(
        "customerSource",
        "carChannel",
        "carport",
        "kaipiao",
        "label",
        "daily",
        "car",
        "newCar"
    )
}

private fun requiresNoNumber(type: String): Boolean {
    return type == "car" || type == "newCar" || type == "bookDetail"
}

/**
 * Any Unicode digit counts, not only ASCII 0-9.
 */
internal fun String.hasNumber(): Boolean = any { it.isDigit() }

/**
 * Removes every character flagged by shouldStripFromCustomName, then trims again in case stripping
 * exposed spaces at the ends.
 */
internal fun String.sanitizeCustomName(): String {
    return filterNot { it.shouldStripFromCustomName() }.trim()
}

// A plain list payload is used directly; otherwise the items are read from the
// costItems/saleItems (income/expense types) or items field of the payload map.
private fun Any?.extractCustomEditItems(
    type: String,
    itemStatus: String
): List<CustomEditItem> {
    // A response map with a "data" field is read through that field, otherwise the value itself is
    // used.
    val payload = unwrapData()
    val directRecords = payload.asRecordList()
    if (directRecords.isNotEmpty()) {
        return directRecords.mapIndexed { index, item -> item.toCustomEditItem(index) }
    }
    val map = payload.asMap() ?: emptyMap<String, Any?>()
    // For example, bookDetail with status "转出" gets fetch status "收入" and reads "saleItems", while
    // status "投入" reads "costItems". Car types read "costItems" only for status "支出".
    val fetchStatus = getFetchStatus(type, if (itemStatus == "投入") "编辑投入事项" else "")
    val targetList = when (type) {
        "newCar", "car", "daily", "bookDetail" -> {
            if (itemStatus == "支出" || itemStatus == "投入" || fetchStatus == "支出") {
                map["costItems"]
            } else {
                map["saleItems"]
            }
        }

        else -> map["items"]
    }
    return targetList.asRecordList().mapIndexed { index, item -> item.toCustomEditItem(index) }
}

/**
 * Renumbers from zero by position, keeping every other field.
 */
private fun List<CustomEditItem>.rebuildIndexes(): List<CustomEditItem> {
    return mapIndexed { index, item -> item.copy(index = index) }
}

// Car item lists leave out their first two entries when sorting.
private fun List<CustomEditItem>.toSortList(type: String): List<CustomEditItem> {
    // Two car items give a sort list with both items, since dropping only happens when there are
    // more than two.
    return when (type) {
        "car", "newCar" -> if (size > 2) drop(2) else this
        else -> this
    }
}

/**
 * Accepts either key spelling for name and id, as written by toRouteMap. A missing "index" falls
 * back to the position passed in.
 */
private fun Map<String, Any?>.toCustomEditItem(index: Int): CustomEditItem {
    val itemName = this["itemName"].asString(this["name"].asString())
    return CustomEditItem(
        id = this["id"].asLong(this["itemId"].asLong()),
        itemName = itemName,
        remarks = this["remarks"].asString(),
        sort = this["sort"].asInt(),
        index = this["index"].asInt(index)
    )
}

/**
 * Writes both key spellings so readers that expect either "id" or "itemId", or "itemName" or
 * "name", find a value.
 */
internal fun CustomEditItem.toRouteMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "itemId" to id,
        "itemName" to itemName,
        "name" to itemName,
        "remarks" to remarks,
        "sort" to sort,
        "index" to index,
    )

/**
 * A value that is not map-like yields a default book, whose bookId fails the positive check in the
 * page.
 */
private fun Any?.toCustomEditBook(): CustomEditBook {
    val map = asMap() ?: return CustomEditBook()
    return CustomEditBook(
        bookId = map["bookId"].asLong(),
        bookRole = map["bookRole"].asBoolean(),
        managerRole = map["managerRole"].asBoolean()
    )
}

/**
 * Round-trips with toCustomEditBook through route parameters.
 */
internal fun CustomEditBook.toRouteMap(): Map<String, Any?> = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
    )

/**
 * Only a non-null "data" entry replaces the value. A map without it is returned as is.
 */
private fun Any?.unwrapData(): Any? {
    val map = asMap()
    return map?.get("data") ?: this
}

/**
 * For example, {"status": "200"} gives 200. A reply with neither key gives 0 and counts as a
 * failure.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return get("code").asInt(get("status").asInt())
}

/**
 * "msg" wins over "message". A blank message of either kind falls back to the default text.
 */
private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    val message = get("msg").asString(get("message").asString(defaultValue))
    return message.ifBlank { defaultValue }
}

// Route arguments may arrive directly or wrapped under "param" or "data".
private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> {
    // The map itself is kept when it has any recognised key. Otherwise the first of "param" and
    // "data" that has one is used, and the original map is returned when none match.
    val directParams = get("param").asMap()
    val dataParams = get("data").asMap()
    return when {
        hasCustomEditRouteKeys() -> this
        directParams?.hasCustomEditRouteKeys() == true -> directParams
        dataParams?.hasCustomEditRouteKeys() == true -> dataParams
        else -> this
    }
}

/**
 * The presence of any one of these keys, even with a null value, marks a map as holding the page's
 * route arguments.
 */
private fun Map<String, Any?>.hasCustomEditRouteKeys(): Boolean {
    return containsKey("type") ||
            containsKey("book") ||
            containsKey("bookId") ||
            containsKey("customItems") ||
            containsKey("items") ||
            containsKey("title")
}

/**
 * Turns a Map, a JSONObject or a JSON object string into a string-keyed map. Keys are converted
 * with toString, and null, JSONObject.NULL, bad JSON or other types give null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    val value = this ?: return null
    if (value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, entryValue) -> key.toString() to entryValue }
        is JSONObject -> value.toMap()
        is String -> {
            runCatching { JSONObject(value).toMap() }.getOrNull()
        }

        else -> null
    }
}

/**
 * Copies entries in key order with opt, so nested JSONObject and JSONArray values stay as they are
 * for asMap and asRecordList to convert later.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key)
    }
    return map
}

/**
 * Accepts lists, arrays, JSONArray or a JSON array string. Entries that are not map-like are
 * dropped, and anything unreadable gives an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    val value = this ?: return emptyList()
    if (value == JSONObject.NULL) return emptyList()
    return when (value) {
        is List<*> -> value.mapNotNull { it.asMap() }
        is Array<*> -> value.mapNotNull { it.asMap() }
        is JSONArray -> value.toListValue().mapNotNull { it.asMap() }
        is String -> {
            runCatching { JSONArray(value).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        }

        else -> emptyList()
    }
}

/**
 * opt keeps every position, including JSONObject.NULL entries, which asMap later drops.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until length()) {
            list.add(opt(index))
        }
    return list
}

/**
 * Only strings, numbers and booleans convert, and null or other types give the default. For
 * example, 12 gives "12" and true gives "true".
 */
private fun Any?.asString(defaultValue: String = ""): String {
    val value = this ?: return defaultValue
    if (value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Strings are trimmed and may hold a decimal. For example, " 12.7 " gives 12, "abc" gives the
 * default and true gives 1.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    val value = this ?: return defaultValue
    if (value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: value.trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same rules as asInt at Long width, so "3.0" gives 3 and a Double id is cut toward zero.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    val value = this ?: return defaultValue
    if (value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers are true when non-zero after toInt, so 0.5 is false. Strings accept 1, true, y, yes and
 * their negatives in any case, and anything else gives the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    val value = this ?: return defaultValue
    if (value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            when (value.trim().lowercase()) {
                "1", "true", "y", "yes" -> true
                "0", "false", "n", "no" -> false
                else -> defaultValue
            }
        }

        else -> defaultValue
    }
}

// Surrogate halves and common symbol/emoji code points.
private fun Char.shouldStripFromCustomName(): Boolean {
    // Any surrogate half removes characters beyond the Basic Multilingual Plane entirely. CJK
    // ideographs from 0x4E00 fall outside every range and are kept, while CJK punctuation such as
    // 0x3002 lies inside 0x203C..0x3299 and is removed.
    return code in 0xD800..0xDFFF ||
            code in 0x203C..0x3299 ||
            code in 0x2122..0x2B55 ||
            this == 0x303D.toChar() ||
            this == 0x00A9.toChar() ||
            this == 0x00AE.toChar() ||
            this == 0x3030.toChar()
}
