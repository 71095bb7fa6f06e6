/*
 * Shows a searchable list of items for a book, lets the user pick one or several, and emits
 * selections as EventUtil sticky events keyed by the route's event or callbackId. Route params are
 * unwrapped and loosely converted by the helpers at the end of the file, copied into remembered
 * states, and then getCustomItems fills the list from bookItemsService, falling back to built-in
 * default lists per type when there is no book, no result or an error. getCustomItems also
 * rewrites the placeholder and reconciles the current selection with the loaded list, clearing it
 * when it is missing. The page reloads once the route is ready and on every resume after the
 * first, while the auth helpers limit book-permission refreshes to one per 15 seconds once the
 * book already allows customisation locally. The page's MutableState objects are passed by
 * reference into these functions, so each one reads the latest values at the moment it runs.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.services.bookService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.Alignment
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.core.database.entities.BookEntity
import org.json.JSONArray
import org.json.JSONObject

private const val ROUTE_CUSTOM_EDIT = "pages/book/common/custom/edit"

/**
 * Entry point that forwards to BookCommonCustomItemsPage; its Map<String, Any> params are accepted
 * where Map<String, Any?> is expected.
 */
@Composable
fun ItemsPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonCustomItemsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Alias entry point that delegates to [BookCommonCustomItemsPage].
 */
@Composable
fun CommonCustomItemsPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonCustomItemsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Alias entry point that delegates to [BookCommonCustomItemsPage].
 */
@Composable
fun CommonCustomItemsPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonCustomItemsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Alias entry point that delegates to [BookCommonCustomItemsPage].
 */
@Composable
fun CustomItems(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonCustomItemsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Owns all page state and hands the same MutableState objects to the loaders and click handlers,
 * so writes made by getCustomItems or the dialogs show up on the next recomposition. Loading
 * starts only after the route has a non-blank type, which sets routeReady.
 */
@Composable
fun BookCommonCustomItemsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("CustomItems") }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Wrapped in State so that callbacks captured by long-lived lambdas and coroutines call the
    // newest onBack and onNavigate, not the ones from the first composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)

    val title = remember { mutableStateOf("选择项目") }
    val type = remember { mutableStateOf("") }
    val parent = remember { mutableStateOf("") }
    val book = remember { mutableStateOf(CustomItemsBookInfo()) }
    val curItem = remember { mutableStateOf("项目") }
    val curItemId = remember { mutableStateOf(0L) }
    val customItems = remember { mutableStateOf<List<CustomItemsOption>>(emptyList()) }
    val event = remember { mutableStateOf("") }
    val contains = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    val placeholder = remember { mutableStateOf("填写项目") }
    // Multi-select mode: when true, a confirm button is overlaid and the selection is kept in
    // mutiList rather than closing on the first tap.
    val muti = remember { mutableStateOf(false) }
    val mutiList = remember { mutableStateOf<List<String>>(emptyList()) }
    val cancel = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val lastClickAt = remember { mutableStateOf(0L) }
    // Stays false until the route has been read and validated; the reload and resume effects below
    // do nothing while it is false.
    val routeReady = remember { mutableStateOf(false) }
    val resumedOnce = remember { mutableStateOf(false) }
    // Time of the last book-permission refresh, compared against the 15-second window in
    // shouldRefreshBookAuth.
    val lastAuthRefreshTime = remember { mutableStateOf(0L) }

    // Copies the route params into page state, then loads the list.
    LaunchedEffect(params) {
        // Route values may sit at the top level or be nested under "param" or "data";
        // unwrapRouteParams picks whichever map carries the page's keys.
        val route = params.unwrapRouteParams()
        title.value = route["title"].asString("选择项目").trim().ifBlank { "选择项目" }
        type.value = route["type"].asString().trim()
        parent.value = route["parent"].asString()
        // A blank event falls back to callbackId, so callers may use either key to name the result
        // channel.
        event.value = route["event"].asString().trim().ifBlank { route["callbackId"].asString().trim() }
        curItem.value = route["curItem"].asString(curItem.value)
        // asLong turns a missing or unparsable value into 0, which later means "no id to match
        // by".
        curItemId.value = route["curItemId"].asLong()
        contains.value = route["contains"].asString()
        name.value = route["name"].asString()
        search.value = route["search"].asString()
        placeholder.value = route["placeholder"].asString(placeholder.value).trim().ifBlank { placeholder.value }
        muti.value = route["muti"].asBoolean()
        cancel.value = route["cancel"].asBoolean()

        val bookValue = route["book"].toCustomItemsBookInfo()
        // A "book" value (map, JSONObject or JSON string) is used only when its parsed bookId is
        // positive; otherwise the flat bookId, bookRole, managerRole and customItem params build
        // the info. For example, book "{\"bookId\":5}" gives bookId 5, and a missing book with
        // bookId "8" gives 8.
        book.value = bookValue.takeIf { it.bookId > 0L } ?: CustomItemsBookInfo(
            route["bookId"].asLong(),
            route["bookRole"].asString(),
            route["managerRole"].asBoolean(),
            route["customItem"].asBoolean(),
        )

        val customItemList = route["customItems"].asRecordList().map { it.toCustomItemsOption() }
        // An empty or missing list keeps the current one rather than clearing it; getCustomItems
        // replaces it afterwards anyway.
        if (customItemList.isNotEmpty()) customItems.value = customItemList

        if (muti.value) {
            // The current value is a comma-joined list in multi mode, and blank pieces are
            // dropped: "A,,B" becomes [A, B], and a blank curItem gives an empty list.
            mutiList.value = curItem.value.takeIf { it.isNotBlank() }?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
        }

        // Without a type there is nothing to load, so the page shows a toast and goes back,
        // leaving routeReady false so that neither effect below ever loads.
        if (type.value.isBlank()) {
            Uni.showFailToast("参数错误")
            latestOnBack.value()
            return@LaunchedEffect
        }
        routeReady.value = true
        getCustomItems(logger, type, title, placeholder, book, customItems, curItem, curItemId, event, name, search)
    }

    // Keyed on routeReady, so a load is launched when it flips to true; the job is cancelled if
    // the key changes again or the page leaves composition.
    DisposableEffect(routeReady.value) {
        val job = if (routeReady.value) {
            scope.launch {
                // Failures are logged here instead of propagating into the composition's coroutine
                // scope.
                runCatching {
                    getCustomItems(logger, type, title, placeholder, book, customItems, curItem, curItemId, event, name, search)
                }.onFailure {
                    logger.error("[CustomItems] getCustomItems failed", it.message.orEmpty())
                }
            }
        } else {
            null
        }
        onDispose {
            job?.cancel()
        }
    }

    // Registered anew whenever routeReady or the lifecycle owner changes. addObserver replays
    // lifecycle events up to the current state, so an already-resumed page gets an ON_RESUME
    // immediately, which the resumedOnce flag swallows.
    DisposableEffect(lifecycleOwner, routeReady.value) {
        val observer = LifecycleEventObserver { _, lifecycleEvent ->
            when (lifecycleEvent) {
                Lifecycle.Event.ON_RESUME -> {
                    if (!routeReady.value) return@LifecycleEventObserver
                    // The first resume follows the initial load, so only later ones refresh.
                    if (!resumedOnce.value) {
                        resumedOnce.value = true
                        return@LifecycleEventObserver
                    }
                    // getCustomItems catches ordinary exceptions itself and falls back to
                    // defaults, so this launch needs no runCatching of its own.
                    scope.launch {
                        // The states are read when this runs, so the refresh uses current
                        // values, not those at registration.
                        getCustomItems(logger, type, title, placeholder, book, customItems, curItem, curItemId, event, name, search)
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Recomputed on every recomposition, so typing in the search bar re-filters the list without
    // reloading it.
    val visibleItems = customItems.value.filter { isSearch(search, it) }
    BoxWithConstraints(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // Devices that report no navigation-bar inset still get 20.dp of bottom room.
        val safeBottom = navBarBottom.takeIf { it > 0.dp } ?: 20.dp
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = title.value,
                onBackClick = { latestOnBack.value() },
                rightButton = {
                    CustomItemsNavAction("\u81ea\u5b9a\u4e49") {
                        // The custom action runs in the page scope and receives the states by
                        // reference, including latestOnNavigate, so whatever it changes is visible
                        // to the page.
                        scope.launch {
                            BookCommonCustomItemsPage_onCustom(scope, logger, loading, book, lastAuthRefreshTime, type, latestOnNavigate, title, parent, customItems)
                        }
                    }
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_FFFFFF)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each keystroke writes search.value, which triggers the visibleItems filter
                // above; input is capped at 9 characters.
                SearchInputBar(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
                    placeholder = "\u5feb\u901f\u641c\u7d22",
                    text = search.value,
                    inputMaxLength = 9,
                    onTextChange = { search.value = it },
                )
            }
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Default items all have id 0 and names may repeat, so the key joins id, name and
                // list position to stay unique, e.g. "0-现金-4".
                itemsIndexed(visibleItems, key = { index, item -> "${item.id}-${item.itemName}-$index" }) { _, item ->
                    if (!isContains(muti, type, contains, item)) {
                        CustomItemsRow(
                            item = item,
                            selected = isShow(muti, mutiList, curItem, item),
                            muti = muti.value,
                            onClick = { onItemClick(scope, muti, cancel, curItem, type, event, latestOnBack, mutiList, item) }
                        )
                    }
                }
                // Leaves room for the confirm button drawn over the list in multi mode.
                item(key = "bottom-space") { Spacer(Modifier.height(if (muti.value) 54.dp + safeBottom else safeBottom)) }
            }
        }
        // Drawn over the bottom of the list in multi mode; the outer height is 54.dp plus
        // safeBottom, and the inner padding is the nav-bar inset or 10.dp when there is none.
        if (muti.value) {
            CustomItemsConfirmButton(
                safeBottom,
                if (navBarBottom > 0.dp) navBarBottom else 10.dp,
                { onSure(mutiList, event, latestOnBack) },
                Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

//默认空回调
internal fun emptyAction() = Unit

internal fun emptySelection(name: String, extra: Map<*, *>) = Unit

//根据页面标识设置输入提示，返回单据类型
private fun updateStatusAndPlaceholder(
    type: MutableState<String>,
    select: MutableState<String>,
    placeholder: MutableState<String>
): String {
    // Sets the placeholder for the page type and returns the status text sent to bookItemsService.
    // For car, newCar and daily, a title equal to "选择支出项目" gives "支出", and any other title gives
    // "收入"; types without a direction return "全部".
    return when (type.value) {
        "newCar", "car", "daily" -> {
            val status = if (select.value != "选择支出项目") "收入" else "支出"
            placeholder.value = if (select.value == "选择支出项目") "填写支出项目" else "填写收入项目"
            status
        }

        "payType" -> {
            placeholder.value = "填写支付方式"
            "全部"
        }

        "label" -> {
            placeholder.value = "填写车辆标签"
            "全部"
        }

        "vehicletype" -> {
            placeholder.value = "填写车辆类型"
            "全部"
        }

        "soldCost" -> {
            placeholder.value = "填写支出项目"
            "全部"
        }

        "soldName" -> {
            placeholder.value = "填写售后主题"
            "全部"
        }

        "soldSale" -> {
            placeholder.value = "填写收入项目"
            "全部"
        }

        "soldShop" -> {
            placeholder.value = "填写售后门店"
            "全部"
        }

        "bookDetail" -> {
            // bookDetail makes the same split, but compares against "选择投入事项".
            val status = if (select.value != "选择投入事项") "收入" else "支出"
            placeholder.value = if (select.value == "选择投入事项") "填写支出项目" else "填写收入项目"
            status
        }

        "customerSource" -> {
            placeholder.value = "填写客户来源"
            "全部"
        }

        "carChannel" -> {
            placeholder.value = "填写收车渠道"
            "全部"
        }

        else -> "全部"
    }
}

//回调key为空时不发送
private fun emitCallbackValue(callbackKey: MutableState<String>, value: Any) {
    // With no callback key no event is fired, so a caller that passed neither event nor callbackId
    // receives nothing.
    if (callbackKey.value.isBlank()) {
        return
    }
    // A sticky event stays available to a subscriber that registers after it was fired, such as a
    // page that resumes after this one closes.
    EventUtil.fireSticky(callbackKey.value, value)
}

private fun emitObjectValue(callbackKey: MutableState<String>, id: Long, name: String) {
    emitCallbackValue(callbackKey, mapOf("id" to id, "name" to name))
}

internal fun emitTextValue(callbackKey: MutableState<String>, text: String) {
    emitCallbackValue(callbackKey, text)
}

//部分页面回调对象（id + name），其余只回调名称
internal fun emitSelectValue(
    type: MutableState<String>,
    callbackKey: MutableState<String>,
    id: Long,
    name: String
) {
    // These six types receive a map {id, name}; every other type receives only the item name as a
    // string.
    if (setOf("car", "newCar", "daily", "label", "customerSource", "carChannel").contains(type.value)) {
        emitObjectValue(callbackKey, id, name)
        return
    }
    emitTextValue(callbackKey, name)
}

//当前选中项不在列表中：清空选中并通知
private fun onCurrentMissed(
    current: MutableState<String>,
    currentId: MutableState<Long>,
    type: MutableState<String>,
    callbackKey: MutableState<String>,
    inputText: MutableState<String>,
    searchText: MutableState<String>
) {
    // Whether anything was selected is checked before clearing, so an empty selection does not
    // trigger a redundant empty notification.
    val hadValue = current.value.trim().isNotEmpty() || currentId.value != 0L
    current.value = ""
    currentId.value = 0L
    // Only carChannel and customerSource callers are told about the clearing, with the pair {id:
    // 0, name: ""}.
    if ((type.value == "carChannel" || type.value == "customerSource") && hadValue) {
        emitObjectValue(callbackKey, 0L, "")
    }
    // current.value is already "", so both the input and search texts are cleared, which also
    // removes any search filter.
    inputText.value = current.value
    searchText.value = current.value
}

//在列表中按名称（或按ID）查找当前选中项
private fun applyCurrentItemInList(
    current: MutableState<String>,
    currentId: MutableState<Long>,
    type: MutableState<String>,
    callbackKey: MutableState<String>,
    inputText: MutableState<String>,
    searchText: MutableState<String>,
    list: List<CustomItemsOption>,
    matchById: Boolean
) {
    // Takes the first option whose name equals the current name, or whose id equals the current id
    // when id matching is on and that id is non-zero. Default lists are checked with matchById
    // false because all their ids are 0.
    val matched = list.firstOrNull { option ->
        option.itemName == current.value ||
            (matchById && currentId.value != 0L && option.id == currentId.value)
    }
    if (matched != null) {
        // Renaming to the list's name keeps a selection found by id up to date: curItemId 12 with
        // curItem "old" against a service item {id 12, "new"} becomes "new".
        current.value = matched.itemName
        return
    }
    onCurrentMissed(current, currentId, type, callbackKey, inputText, searchText)
}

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
    // The placeholder is updated first, so it reflects the type and title even when the load below
    // falls back or fails.
    val desiredText = updateStatusAndPlaceholder(
        customItemsRequestTypeState,
        customItemsTitleState,
        placeholderState
    )
    // Without a positive bookId there is nothing to query, so the built-in defaults are shown and
    // matched by name only.
    if (bookInfoState.value.bookId <= 0L) {
        val defaults = buildDefaultItems(readType(customItemsRequestTypeState), readTitle(customItemsTitleState))
        customItemsState.value = defaults
        applyCurrentItemInList(
            selectedCustomItemState, customItemId, customItemsRequestTypeState,
            customItemStatusText, customItemName, customItemRemark, defaults, false
        )
        return
    }
    try {
        // The service call runs on the IO dispatcher, while the state writes below happen back on
        // the caller's context.
        val serviceItems = withContext(Dispatchers.IO) {
            bookItemsService.getItems(
                bookInfoState.value.bookId,
                readType(customItemsRequestTypeState),
                desiredText,
                "",
                true
            )
        }
        val items = serviceItems.map { it.toCustomItemsOption() }
        // Service items carry real ids, so the current selection may also be found by curItemId.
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
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the page scope stops the load instead of being treated as a
        // failure that installs defaults.
        throw e
    } catch (e: Exception) {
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
    // No book means nothing to refresh, so the stored info is left unchanged.
    if (bookInfoState.value.bookId <= 0L) {
        return
    }
    var info = bookInfoState.value
    try {
        val refreshed = withContext(Dispatchers.IO) {
            // Tries refreshPermissions first and reads the book by id only when that returns null.
            bookService.refreshPermissions(bookInfoState.value.bookId) ?: bookService.getBookById(bookInfoState.value.bookId)
        }
        // If both lookups return null or the call throws, info keeps the previous value, so the
        // assignment below writes back the same info.
        if (refreshed != null) {
            info = refreshed.toCustomItemsBookInfo(bookInfoState.value)
        }
    } catch (e: Exception) {
        logger.error("[CustomItems] ensureBookAuth failed", e.message.orEmpty())
    }
    bookInfoState.value = info
}

/**
 * Checked in order: a forced refresh always runs; no book never refreshes; a book without local
 * permission is rechecked on every call, so a newly granted right shows up at once; otherwise the
 * refresh runs only if more than 15,000 ms have passed since the last check.
 */
private fun shouldRefreshBookAuth(
    bookInfoState: MutableState<CustomItemsBookInfo>,
    lastCheckTimeState: MutableState<Long>,
    forceRefresh: Boolean
): Boolean {
    return when {
        forceRefresh -> true
        bookInfoState.value.bookId <= 0L -> false
        // Example: last check at t, book role without rights → refresh now; with rights and now =
        // t + 10 s → no refresh; at t + 16 s → refresh.
        !hasCustomPermissionByLocal(bookInfoState) -> true
        else -> System.currentTimeMillis() - lastCheckTimeState.value > 15_000L
    }
}

/**
 * Any one of the three grants customisation: the role string "管理员", the managerRole flag, or the
 * book's customItem setting.
 */
internal fun hasCustomPermissionByLocal(bookInfoState: MutableState<CustomItemsBookInfo>): Boolean {
    return bookInfoState.value.bookRole == "管理员" || bookInfoState.value.managerRole || bookInfoState.value.customItem
}

// Helpers for the custom-items page: refreshing the book authorisation, computing the edit title,
// and showing the permission and cancel confirmation dialogs.

private const val CUSTOM_ITEMS_CANCEL_LABEL = "不取消"

private const val CUSTOM_ITEMS_CONFIRM_LABEL = "确定"

private const val CUSTOM_ITEMS_CANCEL_CONFIRM_TITLE = "提示"

private const val CUSTOM_ITEMS_CANCEL_CONFIRM_MESSAGE = "取消选项吗？"

private const val CUSTOM_ITEMS_PERMISSION_TITLE = "提示"

internal const val CUSTOM_ITEMS_PERMISSION_MESSAGE = "您暂无自定义项目名称的权限，如需自定义请联系此账本管理员设置。"

/**
 * Refreshes only when shouldRefreshBookAuth allows it; the timestamp is set even when
 * ensureBookAuth failed, so a failed attempt also starts the 15-second window.
 */
internal suspend fun bookCommonCustomItemsPageRefreshBookAuthIfNeeded(
    bookInfoState: MutableState<CustomItemsBookInfo>,
    bookInfoLastUpdateTime: MutableState<Long>,
    logger: Logger,
    shouldRefresh: Boolean
) {
    if (!shouldRefreshBookAuth(bookInfoState, bookInfoLastUpdateTime, shouldRefresh)) {
        return
    }
    ensureBookAuth(logger, bookInfoState)
    bookInfoLastUpdateTime.value = System.currentTimeMillis()
}

/**
 * Picks the edit-page title from the page type; for car, newCar and daily the second state is
 * compared with "选择支出项目", and for bookDetail with "选择投入事项". Unknown types get the generic title.
 */
internal fun bookCommonCustomItemsPageEditTitle(currentType: MutableState<String>, salaryModel: MutableState<String>): String {
    val selectStateName = currentType.value
    return when (selectStateName) {
        "payType" -> "编辑支付方式"
        "daily" -> {
            val salaryModelValue = salaryModel.value
            if (salaryModelValue == "选择支出项目") {
                "编辑支出项目"
            } else {
                "编辑收入项目"
            }
        }
        "vehicletype" -> "编辑车辆类型"
        "label" -> "编辑车辆标签"
        "bookDetail" -> {
            val salaryModelValue = salaryModel.value
            if (salaryModelValue == "选择投入事项") {
                "编辑投入事项"
            } else {
                "编辑转出事项"
            }
        }
        "soldCost" -> "编辑支出项目"
        "soldSale" -> "编辑收入项目"
        "soldName" -> "编辑售后主题"
        "soldShop" -> "编辑售后门店"
        "customerSource" -> "编辑客户来源"
        "carChannel" -> "编辑收车渠道"
        "newCar", "car" -> {
            val salaryModelValue = salaryModel.value
            if (salaryModelValue == "选择支出项目") {
                "编辑支出项目"
            } else {
                "编辑收入项目"
            }
        }
        else -> "编辑项目"
    }
}

/**
 * A single-button alert; showCancel is false, so the cancel text is never shown.
 */
internal fun bookCommonCustomItemsPageShowPermissionAlertDialog() {
    Uni.showModal(
        title = CUSTOM_ITEMS_PERMISSION_TITLE,
        content = CUSTOM_ITEMS_PERMISSION_MESSAGE,
        showCancel = false,
        cancelText = "取消",
        confirmText = CUSTOM_ITEMS_CONFIRM_LABEL
    )
}

/**
 * Asks before dropping the chosen option. The dialog's confirm button is labelled "取消", so
 * confirming means going ahead with the cancellation, and dismissing or pressing "不取消" leaves
 * every state unchanged.
 */
internal fun bookCommonCustomItemsPageShowCancelConfirmDialog(
    scope: CoroutineScope,
    itemNameState: MutableState<String>,
    itemPeopleState: MutableState<String>,
    originInput: MutableState<String>,
    onResult: State<() -> Unit>
) {
    Uni.showModal(
        title = CUSTOM_ITEMS_CANCEL_CONFIRM_TITLE,
        content = CUSTOM_ITEMS_CANCEL_CONFIRM_MESSAGE,
        showCancel = true,
        cancelText = CUSTOM_ITEMS_CANCEL_LABEL,
        confirmText = "取消",
        success = success@{ result ->
            if (!result.confirm) return@success
            // Cleared synchronously in the dialog callback, before the coroutine below restores
            // the other input.
            itemNameState.value = ""
            // onResult is a State, so the lambda called is the newest one at the time the
            // coroutine runs.
            scope.launch {
                // Restore the original input and notify the page.
                itemPeopleState.value = originInput.value
                onResult.value()
            }
        }
    )
}

@Composable
private fun CustomItemsNavAction(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(44.dp)
            .padding(horizontal = 6.dp)
            .clickable(onClick = remember(onClick) { { onClick() } }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = {
            Text(
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(16.0f).sp,
                fontWeight = FontWeight.Bold,
                text = text
            )
        }
    )
}

/**
 * One list row: the name takes all spare width and is cut to a single line with an ellipsis, and
 * the trailing icon reflects the selection mode and state.
 */
@Composable
fun CustomItemsRow(
    item: CustomItemsOption,
    selected: Boolean,
    muti: Boolean,
    onClick: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable { onClick() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 15.dp,  bottom = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Selected rows use the highlight color; the weight keeps long names from pushing the
            // icon off the row.
            Text(
                text = item.itemName,
                modifier = Modifier
                    .weight(1.0f)
                    .padding(start = 17.5.dp, end = 10.dp),
                color = colorResource(id = if (selected) R.color.color_C40000 else R.color.color_454545),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // Multi mode shows a toggle that is either empty or checked; single mode always uses
            // the check mark and hides it when unselected.
            val icon = if (muti) {
                if (!selected) {
                    R.drawable.toggle_bg
                } else {
                    R.drawable.toggle_check
                }
            } else {
                R.drawable.check
            }
            // An unselected single-choice row keeps the icon's space but hides it
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.padding(end = 17.5.dp).size(20.dp).then(
                    if (!muti && !selected) Modifier.alpha(0.0f) else Modifier
                )
            )
        }

        CustomItemsDividerLine(colorResource(R.color.color_DCDCDC))
    }
}

@Composable
internal fun CustomItemsConfirmButton(
    bottomBarExtraHeight: Dp,
    bottomPadding: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val borderColor = colorResource(R.color.color_DCDCDC)
    // The top border is drawn before the padding modifier, so it spans the full outer row at its
    // top edge. The inner button is 87% of the width and 42.dp tall, and the 21.dp corner radius,
    // half its height, makes it a pill shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .height(54.dp + bottomBarExtraHeight)
            .drawBehind {
                // Thin border line along the top edge
                drawLine(
                    color = borderColor,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx()
                )
            }
            .padding(top = 6.dp, bottom = bottomPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Bottom
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.87f)
                .height(42.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(colorResource(R.color.color_C40000))
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "确定",
                color = colorResource(R.color.color_FFFFFF),
                fontSize = getDisplayService().getFontSize(18f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun CustomItemsDividerLine(color: Color) {
    // A 2.dp white strip with the 0.5.dp colored line centred in it, which gives the line some
    // space from the row above.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(2.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DividerLine(color)
    }
}

@Composable
private fun DividerLine(color: Color) {
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(color))
}

/**
 * Built-in lists used when there is no book, the service returns nothing, or the load fails. For
 * bookDetail, car, newCar and daily the title decides between the cost and income lists; any other
 * type gets an empty list, so the page shows only the bottom spacer.
 */
private fun buildDefaultItems(type: String, title: String): List<CustomItemsOption> {
    return when (type) {
        "bookDetail" -> {
            if (title == "选择投入事项") listOf(createItem("投入金额", 0))
            else listOf(createItem("转出金额", 0))
        }
        "car" -> {
            if (title == "选择支出项目") defaultCarCostItems() else defaultCarSaleItems()
        }
        "daily" -> {
            if (title == "选择支出项目") defaultDailyCostItems() else defaultDailySaleItems()
        }
        "vehicletype" -> {
            listOf(
                createItem("微型轿车", 0),
                createItem("小型轿车", 1),
                createItem("小型面包车", 2),
                createItem("小型普通客车", 3),
                createItem("小型越野客车", 4),
                createItem("大型普通客车", 5),
                createItem("轻型普通货车", 6),
                createItem("轻型厢式货车", 7),
                createItem("轻型栏板货车", 8),
                createItem("轻型封闭式货车", 9),
                createItem("轻型多用途货车", 10),
                createItem("轻型非载货专项作业车", 11)
            )
        }
        "newCar" -> {
            if (title == "选择支出项目") defaultCarCostItems() else defaultCarSaleItems()
        }
        "label" -> {
            listOf(createItem("批发", 1), createItem("零售", 2))
        }
        "soldCost" -> {
            listOf(
                createItem("发动机机油", 0),
                createItem("机油滤清器", 1),
                createItem("空气滤清器", 2),
                createItem("空调滤清器", 3),
                createItem("蓄电池", 4),
                createItem("雨刷", 5),
                createItem("火花塞", 6),
                createItem("点火线圈", 7),
                createItem("高压线", 8),
                createItem("轮胎", 9),
                createItem("刹车片", 10),
                createItem("刹车盘", 11),
                createItem("防冻液", 12),
                createItem("人工费", 13)
            )
        }
        "soldName" -> {
            listOf(
                createItem("保养", 0),
                createItem("维修", 1),
                createItem("喷漆", 2),
                createItem("贴膜", 3),
                createItem("洗车", 4),
                createItem("抛光打蜡", 5)
            )
        }
        "soldSale" -> {
            listOf(createItem("其他收入", 0))
        }
        "soldShop" -> {
            listOf(createItem("售后门店1", 0))
        }
        "payType" -> {
            listOf(
                createItem("微信", 0),
                createItem("支付宝", 1),
                createItem("银行卡", 2),
                createItem("信用卡", 3),
                createItem("现金", 4),
                createItem("其他", 5)
            )
        }
        "customerSource" -> {
            defaultCustomerSourceItems()
        }
        "carChannel" -> {
            defaultCarChannelItems()
        }
        else -> emptyList()
    }
}

/**
 * 车辆来源默认值。
 */
private fun defaultCarChannelItems(): List<CustomItemsOption> {
    return listOf(
        createItem("寄售", 0),
        createItem("置换", 1),
        createItem("同行操作", 2),
        createItem("同行介绍", 3),
        createItem("本地同行批发", 4),
        createItem("外地同行批发", 5),
        createItem("亲戚朋友或介绍", 6),
        createItem("老客户或老客户介绍", 7),
        createItem("4S店置换", 8),
        createItem("天天拍车", 9),
        createItem("瓜子二手车", 10),
        createItem("车速拍", 11),
        createItem("人人车", 12),
        createItem("人人快卖", 13),
        createItem("58同城", 14),
        createItem("汽车之家", 15),
        createItem("汽车维修美容店", 16),
        createItem("政府企事业单位", 17),
        createItem("租赁公司", 18),
        createItem("上门客户", 19),
        createItem("其他网络来源", 20),
        createItem("其他线下来源", 21),
        createItem("其他来源", 22)
    )
}

/**
 * 客户来源/线索来源默认值。
 */
private fun defaultCustomerSourceItems(): List<CustomItemsOption> {
    return listOf(
        createItem("朋友或朋友关系网", 0),
        createItem("亲戚或亲戚关系网", 1),
        createItem("熟人或熟人关系网", 2),
        createItem("老客户或老客户介绍", 3),
        createItem("二手车市场及其网络", 4),
        createItem("线下实体店", 5),
        createItem("其他线下来源", 6),
        createItem("58同城", 7),
        createItem("汽车之家", 8),
        createItem("微信零售", 9),
        createItem("微信批发", 10),
        createItem("抖音", 11),
        createItem("快手", 12),
        createItem("微信视频号", 13),
        createItem("淘宝咸鱼转转", 14),
        createItem("其他网络来源", 15),
        createItem("同行操作", 16),
        createItem("同行批发", 17),
        createItem("拍卖平台", 18),
        createItem("中介", 19),
        createItem("其他来源", 20)
    )
}

/**
 * Sort values follow list order, starting at 1; like every default, these items have id 0 through
 * createItem.
 */
private fun defaultCarCostItems(): List<CustomItemsOption> {
    return listOf(
        createItem("收车价", 1),
        createItem("其他成本", 2),
        createItem("收车过户提档费", 3),
        createItem("二次过户提档费", 4),
        createItem("收车中介费", 5),
        createItem("卖车中介费", 6),
        createItem("抛光打蜡", 7),
        createItem("洗车", 8),
        createItem("全套(洗车+抛光打蜡)", 9),
        createItem("加油费", 10),
        createItem("调表", 11),
        createItem("脚垫", 12),
        createItem("包座椅 门板 车顶费", 13),
        createItem("消故障灯", 14),
        createItem("车票路费", 15),
        createItem("钣金喷漆", 16),
        createItem("维修保养", 17),
        createItem("保险年检", 17),
        createItem("轮毂翻新", 18),
        createItem("大灯内饰翻新", 19),
        createItem("违章曝光", 20),
        createItem("配钥匙", 21),
        createItem("换轮胎四轮定位", 22),
        createItem("质保成本", 23)
    )
}

private fun defaultCarSaleItems(): List<CustomItemsOption> {
    return listOf(
        createItem("销售价", 1),
        createItem("其他收入", 2),
        createItem("贷款返点", 3),
        createItem("贷款手续费", 4),
        createItem("保险返点", 5),
        createItem("退保险", 6),
        createItem("修理厂或保险返点", 7),
        createItem("处理违章曝光", 8),
        createItem("服务费", 9),
        createItem("质保收入", 10)
    )
}

private fun defaultDailyCostItems(): List<CustomItemsOption> {
    return listOf(
        createItem("办公用品", 1),
        createItem("车位房租", 2),
        createItem("家具装修", 3),
        createItem("工资福利", 4),
        createItem("交通运输费", 5),
        createItem("房租物业", 6),
        createItem("展厅费", 7),
        createItem("车位费", 8),
        createItem("物业费", 9),
        createItem("其他支出", 10)
    )
}

private fun defaultDailySaleItems(): List<CustomItemsOption> {
    return listOf(createItem("其他收入", 1))
}

/**
 * id defaults to 0, which applyCurrentItemInList treats as "no id".
 */
private fun createItem(itemName: String, sort: Int, id: Long = 0L): CustomItemsOption {
    return CustomItemsOption(id = id, itemName = itemName, sort = sort)
}

/**
 * The service item's displayName becomes the row text.
 */
private fun BookCustomItem.toCustomItemsOption(): CustomItemsOption {
    return CustomItemsOption(
        id = id,
        itemName = displayName,
        sort = sort
    )
}

private fun Map<String, Any?>.toCustomItemsOption(): CustomItemsOption {
    // "id" wins and "itemId" is used only when "id" is missing or cannot be parsed; the same goes
    // for "itemName" over "name". For example, {"itemId": "7", "name": "A"} gives id 7 and name
    // "A", while an "itemName" of "" stays "" because only null or unsupported types fall back.
    return CustomItemsOption(
        id = this["id"].asLong(this["itemId"].asLong()),
        itemName = this["itemName"].asString(this["name"].asString()),
        sort = this["sort"].asInt()
    )
}

// Helpers that convert loose route and JSON values into custom-item models.

internal fun CustomItemsOption.toRouteMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "itemName" to itemName,
    "sort" to sort,
)

private fun Any?.toCustomItemsBookInfo(): CustomItemsBookInfo {
    val map = asMap() ?: return CustomItemsBookInfo()
    return CustomItemsBookInfo(
        bookId = map["bookId"].asLong(),
        bookRole = map["bookRole"].asString(),
        managerRole = map["managerRole"].asBoolean(),
        customItem = map["customItem"].asBoolean(),
    )
}

private fun BookEntity.toCustomItemsBookInfo(fallback: CustomItemsBookInfo): CustomItemsBookInfo {
    // jsonData may be a JSON string or a map; if it cannot be read, the lookups below run against
    // an empty map.
    val json = jsonData.asMap().orEmpty()
    val booksetJson = json["bookset"].asMap()
    // customItem is resolved from bookset.customItem, then the top-level customItem, then the
    // previous info. A missing bookset gives a null lookup, so the top-level value applies. The
    // role is trimmed so that the exact comparison in hasCustomPermissionByLocal still matches.
    return CustomItemsBookInfo(
        bookId = bookId,
        bookRole = bookRole.trim(),
        managerRole = managerRole > 0,
        customItem = booksetJson?.get("customItem").asBoolean(json["customItem"].asBoolean(fallback.customItem)),
    )
}

/**
 * Uses the same keys that toCustomItemsBookInfo reads back, so book info can pass through route
 * params unchanged.
 */
internal fun CustomItemsBookInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "bookId" to bookId,
    "bookRole" to bookRole,
    "managerRole" to managerRole,
    "customItem" to customItem,
)

/**
 * Order of preference: the map itself if it has any page key, then the nested "param" map, then
 * "data", and otherwise the original map. For example, {"data": {"type": "payType"}} yields the
 * inner map.
 */
private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> {
    val paramMap = get("param").asMap()
    val dataMap = get("data").asMap()
    if (hasCustomItemsRouteKeys()) return this
    if (paramMap != null && paramMap.hasCustomItemsRouteKeys()) return paramMap
    if (dataMap != null && dataMap.hasCustomItemsRouteKeys()) return dataMap
    return this
}

/**
 * Only key presence counts, so a key mapped to null still marks the map as the page's route.
 */
private fun Map<String, Any?>.hasCustomItemsRouteKeys(): Boolean =
    containsKey("type") ||
        containsKey("event") ||
        containsKey("callbackId") ||
        containsKey("book") ||
        containsKey("bookId") ||
        containsKey("customItems") ||
        containsKey("title")

/**
 * Map keys are converted with toString, so keys of any type become strings. A string is parsed as
 * a JSON object, and a parse failure returns null instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }

private fun JSONObject.toMap(): Map<String, Any?> {
    // A linked map keeps the JSONObject's key iteration order. The conversion is shallow: nested
    // objects stay JSONObject and are converted later by asMap when read.
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // opt returns JSONObject.NULL for explicit JSON nulls, which every as* converter treats
        // the same as a Kotlin null.
        result[key] = opt(key)
    }
    return result
}

/**
 * Elements that are not maps, JSONObjects or JSON object strings are silently dropped, and an
 * unparsable string gives an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> =
    when (this) {
        null, JSONObject.NULL -> emptyList()
        is List<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is String -> runCatching {
            JSONArray(this).toListValue().mapNotNull { item -> item.asMap() }
        }.getOrDefault(emptyList())
        else -> emptyList()
    }

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) result += opt(index)
    return result
}

/**
 * Numbers and booleans are stringified (12.0 becomes "12.0"); maps, lists and other types return
 * the default rather than their toString.
 */
private fun Any?.asString(defaultValue: String = ""): String =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }

/**
 * Strings go through a double when they are not plain integers, so "3.7" gives 3 by truncation,
 * and "abc" gives the default. Booleans map to 1 and 0.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }

/**
 * Same rules as asInt, but for Long: " 42 " gives 42, "1e3" parses as a double and gives 1000, and
 * true gives 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }

/**
 * Numbers are truncated to Int before the test, so 0.5 gives false and 2 gives true. Strings must
 * match one of the listed words, case-insensitive after trimming; any other text such as "ok"
 * returns the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
