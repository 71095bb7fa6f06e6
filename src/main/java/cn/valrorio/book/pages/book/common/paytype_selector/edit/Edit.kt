/*
 * Runs a Compose screen that lists a book's payment accounts of one type and status, lets users
 * edit, delete, sort and add them, and lets managers switch whether other partners may edit
 * accounts. A params-keyed effect unwraps the route map, fills the page state, checks that enough
 * data arrived and then applies any pending sort result. Two list states are shared by every
 * helper: customItems is what the list renders, and sortList is the copy handed to the sort page.
 * Server calls post through httpManager and read their loosely typed replies with the asX helpers
 * at the bottom. Successful replies that carry a list go through syncItems so both states stay in
 * step.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.userService
import java.util.Locale

/**
 * Default item type and status label; the route-param fallbacks applied when the page starts use
 * these same values.
 */
private const val DEFAULT_TYPE = "payType"
private const val DEFAULT_STATUS = "支出"
private const val ROUTE_ADD = "pages/book/common/paytype_selector/add/add"
private const val ROUTE_SORT = "pages/book/common/custom/sort"
private const val API_DELETE_ITEM = "customItem/delete/item"
private const val API_SORT_ITEM = "customItem/sort/item"
private const val API_TOGGLE_EDIT_STATUS = "customItem/modify/editStatus"

/** Android Page 适配层。 */
@Composable
fun Edit(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Forwards all four arguments unchanged, so this alias and the four below it show the same
    // page.
    BookCommonPaytypeSelectorEditEditPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** Android Page 适配层。 */
@Composable
fun EditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonPaytypeSelectorEditEditPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** Android Page 适配层。 */
@Composable
fun PaytypeSelectorEditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonPaytypeSelectorEditEditPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** Android Page 适配层。 */
@Composable
fun PaytypeSelectorEditPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonPaytypeSelectorEditEditPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** Android Page 适配层。 */
@Composable
fun CommonPaytypeSelectorEditEditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonPaytypeSelectorEditEditPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Owns all page state and passes the state holders themselves, not their values, into the helpers.
 * Helpers can then read the latest value at click time or after a network call, and write results
 * back.
 */
@Composable
fun BookCommonPaytypeSelectorEditEditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (key: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Effects and click lambdas outlive a single composition, so the callbacks are read through
    // updated state. A new onBack or onNavigate from the caller then takes effect without
    // restarting the effect.
    val latestOnBack by rememberUpdatedState(onBack)
    // Kept as a State rather than delegated, because the navigation helpers take the State and
    // read its value only when they navigate.
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val logger = remember { Logger("PaytypeEdit") }
    val scope = rememberCoroutineScope()
    // Becomes true only after the route data passes validation. Both DisposableEffects are keyed
    // on it, so the update listener is registered only for a valid page.
    val routeReady = remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("编辑账户") }
    val type = remember { mutableStateOf("payType") }
    val status = remember { mutableStateOf("支出") }
    // Holds "是" or "否". The toggle row and toggleEditStatus compare against "是".
    val canEdit = remember { mutableStateOf("否") }
    val book = remember { mutableStateOf(PaytypeBookData()) }
    // customItems keeps items as parsed or returned. sortList holds the same items with index
    // rewritten to list position, and is the list sent to the sort page.
    val customItems = remember { mutableStateOf(emptyList<PaytypeCustomItem>()) }
    val sortList = remember { mutableStateOf(emptyList<PaytypeCustomItem>()) }

    // Restarts whenever the params map changes, and each run overwrites type, status, canEdit,
    // book and both lists from the new map.
    LaunchedEffect(params) {
        val source = params.unwrapPaytypeEditParams()
        // ifBlank is needed because asString falls back only for null or non-scalar values. A
        // present but empty string such as type = "" would otherwise stay empty; with ifBlank it
        // becomes "payType".
        type.value = source["type"].asString("payType").ifBlank { "payType" }
        status.value = source["status"].asString("支出").ifBlank { "支出" }
        canEdit.value = source["canEdit"].asString("否").ifBlank { "否" }
        // A nested "book" map is used only if it yields a positive bookId. Otherwise the book is
        // built from the flat bookId, bookRole and managerRole keys.
        val routeBook = source["book"].toPaytypeBookData().takeIf { it.bookId > 0L }
            ?: PaytypeBookData(
                source["bookId"].asLong(),
                source["bookRole"].asString(),
                source["managerRole"].asBoolean()
            )
        book.value = routeBook
        // The elvis falls through only when "customItems" is absent or null. If "customItems" is
        // present but empty, any "items" list is not read.
        syncItems(customItems, sortList, (source["customItems"] ?: source["items"]).asItemList())
        // Fails only for the "payType" type when there is neither a positive bookId nor any item.
        // routeReady then stays false, so no update listener is registered before the page closes.
        if (!source.hasRouteData(type.value, book.value, customItems.value)) {
            Uni.showFailToast("参数错误")
            latestOnBack()
            return@LaunchedEffect
        }
        // For example, status "收入" gives the title "编辑收入账户".
        title = "编辑${status.value}账户"
        routeReady.value = true
        // The sort page leaves its result as a sticky event under a key built from book, type and
        // status; consuming it here applies the result once. The submit runs inside this effect's
        // coroutine, so a params change or leaving the page cancels it.
        EventUtil.consumeSticky(paytypeEditSortEventKey(book.value.bookId, type.value, status.value))?.let { latest ->
            BookCommonPaytypeSelectorEditEditPage_submitSortPayload(logger, book, customItems, sortList, type, latest)
        }
    }

    val bottomBarFallbackHeight = 10.dp
    val bottomBarExtraHeight = 20.dp
    val navigationBarInset = with(LocalDensity.current) { WindowInsets.navigationBars.getBottom(this).toDp() }
    // With a navigation-bar inset of 24dp the button keeps 24dp below its pill; with no inset it
    // falls back to 10dp.
    val buttonBottomPadding = if (navigationBarInset > 0.dp) navigationBarInset else bottomBarFallbackHeight
    // Example: a 24dp inset gives 54 + 24 = 78dp of reserved space below; no inset gives 54 + 20 =
    // 74dp.
    val buttonHeight = 54.dp
    // Space kept free for the bottom button, including the navigation bar inset
    val contentBottomPadding = buttonHeight + (if (navigationBarInset > 0.dp) navigationBarInset else bottomBarExtraHeight)

    // onDispose runs on leaving the page and also when routeReady changes, and it reads routeReady
    // at that moment. When the flag turns true, the dispose of the earlier effect therefore sees
    // true and points sortList at the customItems list.
    DisposableEffect(routeReady.value) {
        onDispose {
            if (routeReady.value) {
                sortList.value = customItems.value
            }
        }
    }
    // Re-keyed on routeReady, so the "update-item" subscription starts once the page is ready and
    // is removed when the page leaves or the flag changes.
    DisposableEffect(routeReady.value) { listenForUpdates(routeReady, customItems, sortList) }

    // The bottom button is drawn over the list in this Box. The list ends with a spacer of the
    // reserved height so its last rows can scroll clear of the button.
    Box(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The right-hand "排序" action opens the sort page with sortList, whose indices match
            // display order.
            NavBar(
                title,
                onBackClick = latestOnBack,
                rightButton = {
                    sortNavAction(latestOnNavigate, sortList, status, book, type)
                }
            )
            // weight(1f) gives the list all the height left under the nav bar.
            Box(modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0))) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The reserved height goes in as a plain float, and editList turns it back
                    // into dp for the trailing spacer. SpacerItem adds 20dp, so 78 becomes a 98dp
                    // spacer.
                    editList(book, scope, logger, type, sortList, customItems, status, latestOnNavigate, canEdit, contentBottomPadding.value)
                }
            }
        }
        // The button uses the full reserved height as its own height, and the inset-based padding
        // keeps its pill above the navigation bar.
        PaytypeEditBottomButton(
            text = "新增${status.value}账户",
            height = contentBottomPadding,
            bottomPadding = buttonBottomPadding,
            onClick = { BookCommonPaytypeSelectorEditEditPage_openAddPage(latestOnNavigate, book) },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

// Stores the items as given and a copy whose index matches each item's position.
private fun syncItems(
    itemListState: MutableState<List<PaytypeCustomItem>>,
    secondListState: MutableState<List<PaytypeCustomItem>>,
    items: List<PaytypeCustomItem>
) {
    itemListState.value = items
    secondListState.value = items.mapIndexed { idx, item -> item.copy(index = idx) }
}

/**
 * Looks for a list in this order: top-level "items", top-level "customItems", "data.items",
 * "data.customItems", then "data.data.items". For example, {code:200, data:{items:[…]}} resolves
 * at the third step. A non-map payload gives an empty list.
 */
private fun extractItems(data: Any?): List<PaytypeCustomItem> {
    val map = data.asMap() ?: return emptyList()
    val items = (map["items"] ?: map["customItems"]).asItemList()
    if (items.isNotEmpty()) return items
    val nested = map["data"].asMap()
    return (nested?.get("items") ?: nested?.get("customItems") ?: nested?.get("data").asMap()?.get("items"))
        .asItemList()
}

/**
 * Replaces both lists only when a non-empty list was found. An empty or unrecognised payload
 * leaves the current items as they are.
 */
private fun updateItemsFromPayload(
    itemListState: MutableState<List<PaytypeCustomItem>>,
    secondListState: MutableState<List<PaytypeCustomItem>>,
    payload: Any?
) {
    val items = extractItems(payload)
    if (items.isNotEmpty()) syncItems(itemListState, secondListState, items)
}

/**
 * Does nothing without a positive bookId. The rows are fetched on the IO dispatcher and mapped
 * with index set to each row's position. An empty result leaves the shown lists untouched.
 */
private suspend fun reloadPaytypeItemsFromServer(
    bookDataState: MutableState<PaytypeBookData>,
    itemListState: MutableState<List<PaytypeCustomItem>>,
    secondListState: MutableState<List<PaytypeCustomItem>>
) {
    if (bookDataState.value.bookId <= 0L) return
    val rows = withContext(Dispatchers.IO) {
        bookItemsService.getPayTypeItems(bookDataState.value.bookId, true)
    }
    if (rows.isNotEmpty()) {
        syncItems(
            itemListState,
            secondListState,
            rows.mapIndexed { index, row ->
                PaytypeCustomItem(
                    id = row.id,
                    itemName = row.displayName,
                    sort = row.sort,
                    balance = row.balance,
                    bank = row.bank,
                    cardNum = row.cardNum,
                    remarks = row.remarks,
                    index = index
                )
            }
        )
    }
}

/**
 * Switches whether other partners may edit accounts. It needs a positive user id and bookId, or it
 * only shows "账本信息缺失". The new setting comes back as data.car and is written into the canEdit
 * state.
 */
private suspend fun toggleEditStatus(
    logger: Logger,
    bookDataState: MutableState<PaytypeBookData>,
    itemTypeState: MutableState<String>,
    carState: MutableState<String>
) {
    val userId = resolveUserId()
    if (userId <= 0L || bookDataState.value.bookId <= 0L) {
        Uni.showFailToast("账本信息缺失")
        return
    }

    try {
        Uni.showLoading("正在修改")
        // Only the post runs on the IO dispatcher; toasts and state writes happen back on the
        // calling context.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "customItem/modify/editStatus",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookDataState.value.bookId,
                    "itemType" to itemTypeState.value
                )
            )
        }
        Uni.hideLoading()
        // Loading is hidden before the code check, so it closes on both the success path and the
        // failure path.
        if (responseCode(response) != 200) {
            Uni.showFailToast(responseMessage(response, "修改失败"))
            return
        }
        val data = response["data"].asMap()
        val car = data?.get("car").asString()
        // A blank or missing car keeps the previous value, and the toast reports that value. For
        // example, car "是" gives "已开启权限".
        if (car.isNotBlank()) carState.value = car
        Uni.showSuccessToast(if (carState.value == "是") "已开启权限" else "已关闭权限")
    } catch (e: Exception) {
        logger.error("[PaytypeEdit] toggle edit status failed", e.message ?: e)
        Uni.hideLoading()
        // The error is logged and loading hidden before a cancellation is rethrown, so a cancelled
        // request does not leave the loading dialog open or show a network-error toast.
        if (e is CancellationException) throw e
        Uni.showFailToast("网络异常，请稍候再试")
    }
}

/**
 * Applies a sort result whose payload holds "list" (every record), "data" (the moved item) and
 * "frontData" (the item it now follows). The local lists are updated before the request, and after
 * the request the lists are always reloaded from the server.
 */
private suspend fun BookCommonPaytypeSelectorEditEditPage_submitSortPayload(
    logger: Logger,
    bookDataState: MutableState<PaytypeBookData>,
    allItemsState: MutableState<List<PaytypeCustomItem>>,
    visibleItemsState: MutableState<List<PaytypeCustomItem>>,
    typeState: MutableState<String>,
    payload: Any?
) {
    val payloadMap = payload.asMap() ?: return
    // Sorts by each record's "index". Records without one read as 0, and sortedBy is stable, so
    // those keep their relative order at the front.
    val sortList = payloadMap["list"].asRecordList().sortedBy { it["index"].asInt() }
    if (sortList.isEmpty()) return

    // A missing frontData yields frontItemId 0. Only itemId, userId and bookId must be positive
    // for the submit to go ahead.
    val itemId = payloadMap["data"].asMap()?.get("id").asLong()
    val frontItemId = payloadMap["frontData"].asMap()?.get("id").asLong()
    val userId = resolveUserId()
    if (userId <= 0L || bookDataState.value.bookId <= 0L || itemId <= 0L) return

    // Shows the new order at once. toPaytypeCustomItem keeps a record's own index and uses its
    // position only when that index is absent.
    syncItems(
        allItemsState,
        visibleItemsState,
        sortList.mapIndexed { index, item ->
            item.toPaytypeCustomItem(index)
        }
    )

    try {
        Uni.showLoading("请稍候...")
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "customItem/sort/item",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookDataState.value.bookId,
                    "itemId" to itemId,
                    "frontItemId" to frontItemId,
                    "list" to sortList,
                    "itemStatus" to "",
                    "itemType" to typeState.value
                )
            )
        }

        // On success the list in the reply, if there is one, is applied first and then replaced by
        // a fresh server read. On failure the server read restores the server's order after the
        // failure toast.
        if (responseCode(response) == 200) {
            updateItemsFromPayload(allItemsState, visibleItemsState, response["data"] ?: response)
            reloadPaytypeItemsFromServer(bookDataState, allItemsState, visibleItemsState)
        } else {
            Uni.showFailToast(responseMessage(response, "排序失败"))
            reloadPaytypeItemsFromServer(bookDataState, allItemsState, visibleItemsState)
        }
        // Loading stays up for 200ms after the lists are updated, then closes.
        delay(200)
        Uni.hideLoading()
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[PaytypeEdit] sort item failed", e.message ?: e)
        if (e is CancellationException) throw e
        Uni.showFailToast("网络异常，请稍候再试")
        reloadPaytypeItemsFromServer(bookDataState, allItemsState, visibleItemsState)
    }
}

/**
 * Opens the add/edit page with a newly constructed item. The "update-item" event name is the same
 * one listenForUpdates subscribes to.
 */
private fun BookCommonPaytypeSelectorEditEditPage_openAddPage(
    navi: State<(String, Map<String, Any?>) -> Unit>,
    bookDataState: MutableState<PaytypeBookData>
) {
    navi.value(
        "pages/book/common/paytype_selector/add/add",
        mapOf(
            "item" to PaytypeCustomItem().toRouteMap(),
            "book" to bookDataState.value.toRouteMap(),
            "event" to "update-item"
        )
    )
}

/**
 * Same route as adding, but the route carries the chosen item's fields through toRouteMap.
 */
internal fun BookCommonPaytypeSelectorEditEditPage_openModifyPage(
    navi: State<(String, Map<String, Any?>) -> Unit>,
    bookDataState: MutableState<PaytypeBookData>,
    item: PaytypeCustomItem
) {
    navi.value(
        "pages/book/common/paytype_selector/add/add",
        mapOf(
            "item" to item.toRouteMap(),
            "book" to bookDataState.value.toRouteMap(),
            "event" to "update-item"
        )
    )
}

// Subscribes to "update-item" while listening is enabled and unsubscribes on dispose.
fun DisposableEffectScope.listenForUpdates(
    isListening: MutableState<Boolean>,
    items: MutableState<List<PaytypeCustomItem>>,
    pendingItems: MutableState<List<PaytypeCustomItem>>
): DisposableEffectResult {
    // When not listening it still returns a DisposableEffectResult, here an empty one, as
    // DisposableEffect requires.
    if (!isListening.value) return onDispose { }
    // The listener id is kept so that dispose removes this listener and no other "update-item"
    // subscriber.
    val listenerId = EventUtil.on("update-item") { payload ->
        updateItemsFromPayload(items, pendingItems, payload)
    }
    return onDispose {
        EventUtil.off("update-item", listenerId)
    }
}

/**
 * Wraps the nav-bar "排序" text. The tap reads the navigator state only when it happens.
 */
@Composable
fun sortNavAction(
    navigator: State<(String, Map<String, Any>) -> Unit>,
    items: MutableState<List<PaytypeCustomItem>>,
    accountLabel: MutableState<String>,
    book: MutableState<PaytypeBookData>,
    type: MutableState<String>
) {
    PaytypeEditNavAction(
        "排序",
        {
            openSortPage(items, accountLabel, book, type, navigator)
        }
    )
}

/**
 * Builds the list in order: an optional permission toggle row, then either a placeholder or one
 * row per item, and finally a bottom spacer. The list is read from the items state (customItems),
 * and pendingItems (sortList) is passed on for deletes.
 */
fun LazyListScope.editList(
    book: MutableState<PaytypeBookData>,
    scope: CoroutineScope,
    logger: Logger,
    type: MutableState<String>,
    pendingItems: MutableState<List<PaytypeCustomItem>>,
    items: MutableState<List<PaytypeCustomItem>>,
    accountLabel: MutableState<String>,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
    canEdit: MutableState<String>,
    bottomSpace: Float
) {
    // Only a book role of "管理员", or managerRole set, shows the toggle row.
    if (book.value.canToggleEdit()) {
        item(key = "toggle") {
            // Launched in the page's coroutine scope, so leaving the page cancels the request.
            PaytypeEditToggleRow(canEdit.value == "是") { scope.launch { toggleEditStatus(logger, book, type, canEdit) } }
        }
    }
    if (items.value.isEmpty()) {
        item(key = "empty") {
            EmptyAccountItem(accountLabel)
        }
    } else {
        // Keys join id and position, for example "5-2". Two items with the same id at different
        // positions still get distinct keys.
        itemsIndexed(
            items = items.value,
            key = { index, customItem -> "${customItem.id}-$index" }
        ) { _, currentItem ->
            PaytypeEditItemRow(currentItem, currentItem.isDefaultItem(), OpenModifyPageAction(currentItem, navigator, book), ConfirmDeleteAction(currentItem, scope, logger, book, type, items, pendingItems))
        }
    }
    item(key = "bottom-space") {
        SpacerItem(bottomSpace.dp)
    }
}

/**
 * Deletes one item on the server, then updates both lists. It needs a positive user id and bookId,
 * otherwise it only shows "账本信息缺失".
 */
suspend fun deleteItem(
    logger: Logger,
    book: MutableState<PaytypeBookData>,
    type: MutableState<String>,
    items: MutableState<List<PaytypeCustomItem>>,
    pendingItems: MutableState<List<PaytypeCustomItem>>,
    item: PaytypeCustomItem
) {
    val userId = resolveUserId()
    if (userId <= 0L || bookDataValue(book).bookId <= 0L) {
        Uni.showFailToast("账本信息缺失")
        return
    }
    try {
        Uni.showLoading("正在删除")
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "customItem/delete/item", mapOf(
                    "userId" to userId,
                    "bookId" to bookDataValue(book).bookId,
                    "itemId" to item.id,
                    "itemType" to itemTypeValue(type)
                )
            )
        }
        Uni.hideLoading()
        if (responseCode(response) == 200) {
            Uni.showSuccessToast("删除成功")
            // The reply is searched with the same lookup rules as update events.
            val updated = extractItems(response["data"] ?: response)
            if (updated.isNotEmpty()) {
                syncItems(items, pendingItems, updated)
            } else {
                // No list in the response: drop the deleted item locally.
                syncItems(items, pendingItems, itemsOf(items).filterNot { current -> current.id == item.id })
            }
        } else {
            Uni.showFailToast(responseMessage(response, "删除失败"))
        }
    } catch (error: Exception) {
        logger.error("[PaytypeEdit] delete item failed", error.message ?: error)
        Uni.hideLoading()
        if (error is CancellationException) throw error
        Uni.showFailToast("网络异常，请稍候再试")
    }
}

/**
 * Asks for confirmation first. deleteItem is launched only when the dialog returns confirm;
 * cancelling does nothing.
 */
fun confirmDelete(
    scope: CoroutineScope,
    logger: Logger,
    book: MutableState<PaytypeBookData>,
    type: MutableState<String>,
    items: MutableState<List<PaytypeCustomItem>>,
    pendingItems: MutableState<List<PaytypeCustomItem>>,
    item: PaytypeCustomItem
) {
    Uni.showModal(title = "提示", content = "确定删除此账户吗？（删除的账户在“回收站”里可以看到或还原）", showCancel = true, cancelText = "取消", confirmText = "确定") { result ->
        if (result.confirm) {
            scope.launch {
                deleteItem(logger, book, type, items, pendingItems, item)
            }
        }
    }
}

/**
 * Opens the sort page for the items in the given state. The page passes sortList here, whose
 * indices follow display order.
 */
fun openSortPage(
    items: MutableState<List<PaytypeCustomItem>>,
    accountLabel: MutableState<String>,
    book: MutableState<PaytypeBookData>,
    type: MutableState<String>,
    navigator: State<(String, Map<String, Any>) -> Unit>
) {
    // With no items it only shows a toast built from the status label, for example "暂无支出账户", and
    // does not navigate.
    if (currentItems(items).isEmpty()) {
        Uni.showToast("暂无${accountLabelValue(accountLabel)}账户")
        return
    }
    val eventKey = paytypeEditSortEventKey(
        bookDataValue(book).bookId,
        itemTypeValue(type),
        accountLabelValue(accountLabel)
    )
    // Clears any result still stored under this key, so the sticky-event check only picks up a
    // result left after this visit to the sort page.
    EventUtil.consumeSticky(eventKey)
    // The same key is passed as both "event" and "callbackId", and it is the key the page effect
    // consumes when it runs.
    sortNavigatorOf(navigator)(
        "pages/book/common/custom/sort",
        mapOf(
            "event" to eventKey,
            "callbackId" to eventKey,
            "stickyEvent" to true,
            "retainEvent" to true,
            "list" to currentItems(items).map { item -> item.toRouteMap() }
        )
    )
}

// Stable key for a custom item: id, name and position in the list
private fun customItemKey(index: Int, item: PaytypeCustomItem): Any =
    "${item.id}_${item.itemName}_${index}"

@Composable
private fun LazyItemScope.SpacerItem(heightDp: Dp) {
    // Adds a fixed 20dp to the height it is given.
    Spacer(Modifier.height(heightDp + 20.dp))
}

@Composable
private fun LazyItemScope.EmptyAccountItem(accountTypeState: MutableState<String>) {
    // The placeholder text uses the status label, for example "暂无收入账户".
    val account = accountName(accountTypeState)
    Text(
        text = "暂无${account}账户",
        modifier = Modifier.fillMaxWidth().padding(top = 150.dp),
        color = colorResource(R.color.color_606060),
        fontSize = displayService.getFontSize(14f).sp,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun PaytypeEditNavAction(text: String, onClick: () -> Unit) {
    // Gives the nav-bar text a fixed 65×44dp tap area, with the text centred in it.
    Row(
        modifier = Modifier
            .height(44.dp)
            .width(65.dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            maxLines = 1
        )
    }
}

// A tappable row that shows an edit icon, a permission label and a toggle image
// reflecting canEdit, with a divider below it.
@Composable
private fun PaytypeEditToggleRow(canEdit: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable {
                onClick()
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.item_edit),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(modifier = Modifier.width(7.5.dp))
                Text(
                    text = "允许其他合伙人自定义账户",
                    color = colorResource(id = R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // toggle2 is shown when editing is allowed and toggle1 when it is not.
            Image(
                painter = painterResource(id = if (canEdit) R.drawable.toggle2 else R.drawable.toggle1),
                contentDescription = null,
                modifier = Modifier
                    .width(45.5.dp)
                    .height(27.5.dp),
            )
        }
        HorizontalDivider(
            color = colorResource(id = R.color.color_DCDCDC),
            thickness = 0.5f.dp,
        )
    }
}

// One payment-type row: the name, an edit action and, unless it is the default entry, a delete action.
@Composable
internal fun PaytypeEditItemRow(
    item: PaytypeCustomItem,
    isDefault: Boolean,
    onModify: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes all space left of the actions and is cut with an ellipsis on one
            // line. The default entry is drawn in red.
            Text(
                text = item.itemName,
                modifier = Modifier.weight(1f),
                color = colorResource(if (isDefault) R.color.color_C40000 else R.color.color_272727),
                fontSize = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            PaytypeEditActionText(
                text = "编辑",
                modifier = Modifier
                    .width(56.25.dp)
                    .height(50.dp)
                    .clickable { onModify() },
                color = colorResource(R.color.color_272727),
            )
            // The default entry ("其他") has no delete action, so it cannot be removed from this
            // page.
            if (!isDefault) {
                PaytypeEditActionText(
                    text = "删除",
                    modifier = Modifier
                        .width(56.25.dp)
                        .height(50.dp)
                        .clickable { onDelete() },
                    color = colorResource(R.color.color_C40000),
                )
            }
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

// Centered single-line text used as a row action.
@Composable
private fun PaytypeEditActionText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = displayService.getFontSize(15f).sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

private fun resolveUserId(): Long {
  // Prefers a positive runtime user id and otherwise falls back to the stored user's id. Callers
  // treat any result of 0 or less as missing.
  return userService.runtimeUserId.takeIf { it > 0L } ?: userService.user.userId
}

@Composable
private fun PaytypeEditBottomButton(
  text: String,
  height: Dp,
  bottomPadding: Dp,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // fillMaxWidth comes before the caller's modifier, so the caller's BottomCenter alignment still
  // applies. After that the height is fixed to the reserved space.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .then(modifier)
      .height(height)
      .background(colorResource(R.color.color_FFFFFF)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    // weight(1f) fills the height under the divider. The bottom padding keeps the pill clear of
    // the navigation bar.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .padding(top = 6.dp, bottom = bottomPadding),
      contentAlignment = Alignment.TopCenter,
    ) {
      // A 21dp corner radius on a 42dp height gives fully round ends, and the pill spans 92% of
      // the width.
      Row(
        modifier = Modifier
          .fillMaxWidth(0.92f)
          .height(42.dp)
          .clip(RoundedCornerShape(21.dp))
          .background(colorResource(R.color.color_C40000))
          .clickable { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Image(
          painter = painterResource(id = R.drawable.add_item),
          contentDescription = null,
          modifier = Modifier.size(19.dp),
          colorFilter = ColorFilter.tint(colorResource(R.color.color_FFFFFF)),
        )
        Spacer(modifier = Modifier.width(7.5.dp))
        Text(
          text = text,
          fontSize = displayService.getFontSize(18f).sp,
          fontWeight = FontWeight.Bold,
          color = colorResource(R.color.color_FFFFFF),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}

internal fun PaytypeCustomItem.isDefaultItem(): Boolean {
  // Only an exact match on the name "其他" counts as the default entry.
  return itemName == "其他"
}

private fun Any?.toPaytypeBookData(): PaytypeBookData {
  // Anything that is not a map, or cannot be read as one, yields a default-constructed
  // PaytypeBookData.
  val map = asMap() ?: return PaytypeBookData()
  return PaytypeBookData(
    bookId = map["bookId"].asLong(),
    bookRole = map["bookRole"].asString(),
    managerRole = map["managerRole"].asBoolean(),
  )
}

private fun Any?.asItemList(): List<PaytypeCustomItem> {
  // Each record's position is passed as the fallback index, and records that are not maps are
  // already dropped by asRecordList.
  return asRecordList().mapIndexed { index, map -> map.toPaytypeCustomItem(index) }
}

private fun Map<String, Any?>.toPaytypeCustomItem(index: Int): PaytypeCustomItem {
  // Fallbacks: "name" is used when "itemName" is absent, and "balanceStr" is parsed when "balance"
  // is absent. For example, {"name":"现金","balanceStr":"12.5"} at position 3 gives itemName 现金,
  // balance 12.5 and index 3.
  return PaytypeCustomItem(
    id = this["id"].asLong(),
    itemName = this["itemName"].asString(this["name"].asString()),
    sort = this["sort"].asInt(),
    balance = this["balance"].asDouble(this["balanceStr"].asDouble()),
    bank = this["bank"].asString(),
    cardNum = this["cardNum"].asString(),
    remarks = this["remarks"].asString(),
    index = this["index"].asInt(index),
  )
}

// Route params may arrive nested under "params", "param" or "data"; use the first map carrying edit keys.
private fun Map<String, Any?>.unwrapPaytypeEditParams(): Map<String, Any?> {
  val source = this
  val paramsMap = source["params"].asMap()
  val paramMap = source["param"].asMap()
  val dataMap = source["data"].asMap()
  // The top-level map wins whenever it has any edit key, even if a nested map has more. If no map
  // has one, the original map is returned as it is.
  return when {
    source.hasPaytypeEditRouteKeys() -> source
    paramsMap != null && paramsMap.hasPaytypeEditRouteKeys() -> paramsMap
    paramMap != null && paramMap.hasPaytypeEditRouteKeys() -> paramMap
    dataMap != null && dataMap.hasPaytypeEditRouteKeys() -> dataMap
    else -> source
  }
}

private fun Map<String, Any?>.hasPaytypeEditRouteKeys(): Boolean {
  // A key counts even if its value is null or empty; only its presence is checked.
  return containsKey("type") ||
    containsKey("status") ||
    containsKey("canEdit") ||
    containsKey("book") ||
    containsKey("bookId") ||
    containsKey("customItems") ||
    containsKey("items")
}

private fun Map<String, Any?>.hasRouteData(
  type: String,
  book: PaytypeBookData,
  customItems: List<PaytypeCustomItem>,
): Boolean {
  // Only the "payType" type needs a book id or items; every other type is accepted.
  if (type != "payType") return true
  return book.bookId > 0 || customItems.isNotEmpty()
}

private fun paytypeEditSortEventKey(bookId: Long, type: String, status: String): String {
  // Type and status are trimmed, so bookId 12, type " payType" and status "支出" give
  // "sort-item.paytype-edit.12.payType.支出".
  return "sort-item.paytype-edit.$bookId.${type.trim()}.${status.trim()}"
}

private fun PaytypeBookData.canToggleEdit(): Boolean {
  return bookRole == "管理员" || managerRole
}

// JSON-to-value helpers that read loosely typed values into records, maps,
// strings, numbers and booleans, plus small accessors that read and write
// Compose state holders.
// ─── 响应解析 ─────────────────

private fun asRecordList(value: Any?): List<Map<String, Any?>> {
    // Accepts a List, an Array, a JSONArray, a JSONObject or a JSON string. Elements that cannot
    // be read as maps are dropped.
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is Array<*> -> value.mapNotNull { asMap(it) }
        is org.json.JSONArray -> (0 until value.length()).mapNotNull { asMap(value.opt(it)) }
        is org.json.JSONObject -> {
            val single = asMap(value)
            // A JSONObject is unwrapped through its first non-null "items", "customItems", "list"
            // or "data" field.
            when (val list = single?.get("items") ?: single?.get("customItems") ?: single?.get("list") ?: single?.get("data")) {
                // An object with none of those fields becomes a one-record list.
                null -> listOf(single ?: emptyMap())
                else -> asRecordList(list)
            }
        }
        is String -> {
            val trimmed = value.trim()
            if (trimmed.isBlank()) return emptyList()
            when {
                // Text that fails to parse as JSON gives an empty list, and text that starts with
                // neither bracket does too.
                trimmed.startsWith("[") -> runCatching { asRecordList(org.json.JSONArray(trimmed)) }.getOrDefault(emptyList())
                trimmed.startsWith("{") -> runCatching { asRecordList(org.json.JSONObject(trimmed)) }.getOrDefault(emptyList())
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
}

/**
 * Reads "code", then "status", then 0. Numeric strings count, so "200" gives 200.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"], 0))

private fun responseMessage(map: Map<String, Any?>, defaultValue: String): String {
    // Reads "msg", then "message", then the default. A blank message also falls back to the
    // default.
    return asString(map["msg"], asString(map["message"], defaultValue)).ifBlank { defaultValue }
}

/**
 * Returns a new insertion-ordered map with every key turned into a string. JSONObject values are
 * read with opt, so JSONObject.NULL is kept as a value, and strings are parsed only when they
 * start with "{".
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> {
            val result = linkedMapOf<String, Any?>()
            value.forEach { (k, v) -> result[k.toString()] = v }
            result
        }
        is org.json.JSONObject -> {
            val result = linkedMapOf<String, Any?>()
            value.keys().asSequence().forEach { key -> result[key] = value.opt(key) }
            result
        }
        is String -> {
            if (value.trim().startsWith("{")) runCatching { asMap(org.json.JSONObject(value)) }.getOrNull() else null
        }
        else -> null
    }
}
/**
 * The JvmName annotations are needed because each extension would otherwise compile to the same
 * JVM signature as the top-level function it calls.
 */
@JvmName("asStringOf") private fun Any?.asString(defaultValue: String = "") = asString(this, defaultValue)
@JvmName("asLongOf") private fun Any?.asLong(defaultValue: Long = 0L) = asLong(this, defaultValue)
@JvmName("asIntOf") private fun Any?.asInt(defaultValue: Int = 0) = asInt(this, defaultValue)
@JvmName("asDoubleOf") private fun Any?.asDouble(defaultValue: Double = 0.0) = asDouble(this, defaultValue)
@JvmName("asBooleanOf") private fun Any?.asBoolean(defaultValue: Boolean = false) = asBoolean(this, defaultValue)
@JvmName("asMapOf") private fun Any?.asMap() = asMap(this)
@JvmName("asRecordListOf") private fun Any?.asRecordList() = asRecordList(this)

private fun asString(value: Any?, defaultValue: String = ""): String {
    // Numbers and booleans are turned into text, for example 12 gives "12". Maps, lists and other
    // objects give the default.
    return when (value) {
        null, org.json.JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    // Numbers are truncated, so 12.7 gives 12. A string such as "12.0" fails toLongOrNull and
    // gives the default.
    return when (value) {
        null, org.json.JSONObject.NULL -> defaultValue
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    // Same rules as asLong, but with Int bounds. For example, "7" gives 7 and "7.5" gives the
    // default.
    return when (value) {
        null, org.json.JSONObject.NULL -> defaultValue
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    // Numeric strings are parsed, so "12.5" gives 12.5. Booleans map to 1.0 or 0.0.
    return when (value) {
        null, org.json.JSONObject.NULL -> defaultValue
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: defaultValue
        is Boolean -> if (value) 1.0 else 0.0
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    // Strings are trimmed and lower-cased before matching, so " True " and "是" both give true. A
    // number is true only if its integer part is nonzero, so 0.5 gives false. An unrecognised
    // string such as "2" gives the default.
    return when (value) {
        null, org.json.JSONObject.NULL -> defaultValue
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "是" -> true
            "0", "false", "no", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * These readers return the state's current value at the moment of the call, not a snapshot from
 * composition.
 */
private fun bookDataValue(state: MutableState<PaytypeBookData>): PaytypeBookData = state.value

private fun itemTypeValue(state: MutableState<String>): String = state.value

private fun accountLabelValue(state: MutableState<String>): String = state.value

private fun accountName(state: MutableState<String>): String = state.value

private fun itemsOf(state: MutableState<List<PaytypeCustomItem>>): List<PaytypeCustomItem> = state.value

private fun currentItems(state: MutableState<List<PaytypeCustomItem>>): List<PaytypeCustomItem> = state.value

private fun sortNavigatorOf(state: State<(String, Map<String, Any>) -> Unit>): (String, Map<String, Any>) -> Unit = state.value

/**
 * Reads the lambda held in the state at call time.
 */
private fun State<() -> Unit>.readOnDismiss(): () -> Unit = value

private fun State<(String, Map<String, Any?>) -> Unit>.readOnConfirm(): (String, Map<String, Any?>) -> Unit = value

/**
 * Writing value notifies every composable that reads this state.
 */
private fun androidx.compose.runtime.MutableState<String>.setStringState(s: String) { value = s }

private fun androidx.compose.runtime.MutableState<String>.setStringState2(s: String) { value = s }

private fun androidx.compose.runtime.MutableState<String>.setStringState3(s: String) { value = s }

private fun androidx.compose.runtime.MutableState<String>.setStringState4(s: String) { value = s }

/**
 * Accepts a state that allows null but always stores a non-null book.
 */
private fun androidx.compose.runtime.MutableState<PaytypeBookData?>.setBookDataState(data: PaytypeBookData) { value = data }

/**
 * Replaces the whole list reference, which is what makes readers of the state recompose.
 */
private fun androidx.compose.runtime.MutableState<List<PaytypeCustomItem>>.setItemsState(list: List<PaytypeCustomItem>) { value = list }

private fun androidx.compose.runtime.MutableState<List<PaytypeCustomItem>>.setCustomItemsState(list: List<PaytypeCustomItem>) { value = list }
