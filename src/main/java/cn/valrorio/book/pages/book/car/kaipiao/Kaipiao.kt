/*
 * Shows a book's custom items of the kaipiao type as a searchable, single-select list and reports
 * the chosen item back through an event. Route params are unwrapped, converted into a
 * KaipiaoRouteState, and copied into separate Compose state values. A LaunchedEffect then resolves
 * the book if needed, refreshes the overview permission, and loads the items. A lifecycle observer
 * repeats the refresh and reload on every ON_RESUME after the first. Tapping a row toggles the
 * selection, fires EventUtil on the route's callbackId and then calls onBack. The nav bar action
 * opens the custom-item edit route with the current book and items.
 */
package cn.valrorio.book.pages.book.car.kaipiao

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * Sent as "type" to the edit route so that screen knows which item category it edits.
 */
private const val KAIPIAO_TYPE = "kaipiao"
private const val ROUTE_CUSTOM_EDIT = "pages/book/common/custom/edit"

/**
 * Alias entry point that forwards unchanged to BookCarKaipiaoKaipiaoPage with the default
 * modifier; KaipiaoPage and CarKaipiaoPage below do exactly the same.
 */
@Composable
fun Kaipiao(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarKaipiaoKaipiaoPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun KaipiaoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarKaipiaoKaipiaoPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CarKaipiaoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarKaipiaoKaipiaoPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Holds all page state and behaviour; the local functions below read and write the remembered
 * state directly, so they must be called from composition or from coroutines in scope.
 */
@Composable
fun BookCarKaipiaoKaipiaoPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BookCarKaipiao") }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Wrapped with rememberUpdatedState so the delayed back call in onSelectClick and the NavBar
    // always invoke the newest lambdas passed by the caller.
    val latestOnBack by rememberUpdatedState(onBack)
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    // Recomputed only when the params map changes, so parsing and unwrapping do not run on every
    // recomposition.
    val initialRoute = remember(params) { params.unwrapKaipiaoRouteParams().toKaipiaoRouteState() }

    // These values are keyed on params and reset when new params arrive; customItems,
    // overviewAuthStore, routeReady and hasResumed are not keyed and survive such a change.
    var routeState by remember(params) { mutableStateOf(initialRoute) }
    var book by remember(params) { mutableStateOf(initialRoute.book) }
    var curItem by remember(params) { mutableStateOf(initialRoute.item) }
    var curItemId by remember(params) { mutableStateOf(initialRoute.itemId) }
    var searchText by remember(params) { mutableStateOf(initialRoute.searchText) }
    var customItems by remember { mutableStateOf<List<KaipiaoItem>>(emptyList()) }
    // Starts as true, so until refreshOverviewAuth finishes the page allows actions unless the
    // route marks it closed or targeted.
    var overviewAuthStore by remember { mutableStateOf(true) }
    var routeReady by remember { mutableStateOf(false) } // 关键：等待初始化完成后再监听生命周期
    // 首次 ON_RESUME 已由初始化加载覆盖，之后的恢复才刷新
    var hasResumed by remember { mutableStateOf(false) }

    // When viewing as another member, that member's role from the route's target map replaces the
    // book's own role.
    fun currentBookRole(): String = if (routeState.hasTarget) routeState.targetBookRole else book.bookRole

    // A closed book or a target view always denies. Otherwise an explicit "overviewAuth" route
    // value wins over the stored result; for example, closed false, no target and overviewAuth "0"
    // gives false.
    fun overviewAuth(): Boolean {
        if (!routeState.closed && !routeState.hasTarget) {
            if (routeState.hasOverviewAuthOverride) return routeState.overviewAuthOverride
            return overviewAuthStore
        }
        return false
    }

    // Does nothing without a callbackId. Each value is sent under two keys so listeners can read
    // either name; a deselection sends an empty name and id 0.
    fun emitSelection(itemName: String, itemId: Long) {
        if (routeState.callbackId.isBlank()) return
        EventUtil.fire(
            routeState.callbackId,
            mapOf(
                "item" to itemName,
                "name" to itemName,
                "itemId" to itemId,
                "id" to itemId,
            ),
        )
    }

    // The message is chosen in order: closed first, then target view, then the plain overview
    // case. A blank target name falls back to a generic label.
    fun checkOverviewAuth(): Boolean {
        if (overviewAuth()) return true
        val message = when {
            routeState.closed -> "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。"
            routeState.hasTarget -> "您正在以${routeState.targetName.ifBlank { "目标成员" }}的身份查看车辆无法操作！"
            else -> "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。"
        }
        Uni.showModal(content = message, showCancel = false, confirmText = "确定")
        return false
    }

    // A route override skips the service call entirely. Otherwise the check runs on the IO
    // dispatcher for the page's book id, falling back to bookService.bookId when the page's id is
    // 0 or negative.
    suspend fun refreshOverviewAuth() {
        if (routeState.hasOverviewAuthOverride) {
            overviewAuthStore = routeState.overviewAuthOverride
            return
        }

        overviewAuthStore = withContext(Dispatchers.IO) {
            val service = bookService
            val bookId = book.bookId.takeIf { it > 0L }
            service.overviewAuth(bookId ?: bookService.bookId)
        }
    }

    // Without a positive book id the list is emptied and no request is made. The service result is
    // mapped to KaipiaoItem before any selection checks.
    suspend fun loadCustomItems() {
        if (book.bookId <= 0L) {
            customItems = emptyList()
            return
        }

        try {
            val list = withContext(Dispatchers.IO) {
                bookItemsService.getKaipiaoItems(book.bookId, true)
            }
            val mapped = list.map { it.toKaipiaoItem() }
            customItems = mapped
            // Matching by id takes priority over name: if curItemId is 7 and the list has id 7
            // named "A", curItem becomes "A" even if the route passed a different name. Id 0 never
            // matches.
            val selectedById = mapped.firstOrNull { curItemId > 0L && it.id == curItemId }
            if (selectedById != null) {
                curItem = selectedById.itemName
            }
            // A selected name absent from the fresh list clears the selection, id and search text
            // together so a stale filter does not hide the list. An empty curItem means nothing is
            // selected, so it is skipped and the search text is kept.
            if (curItem.isNotEmpty() && mapped.none { it.itemName == curItem }) {
                curItem = ""
                curItemId = 0L
                searchText = ""
            }
        } catch (error: Exception) {
            // On failure the list is cleared but the current selection and search text are left
            // untouched.
            logger.error("[Kaipiao] load custom items failed", error.message ?: "")
            customItems = emptyList()
        }
    }

    // The current book is fetched only when the route supplied no usable book id; a null result
    // leaves the route's book unchanged.
    suspend fun ensureBookThenLoad() {
        if (book.bookId <= 0L) {
            val current = withContext(Dispatchers.IO) {
                bookService.getCurrentBook()
            }
            if (current != null) {
                // customItem comes from jsonData.bookset.customItem when present, otherwise from
                // jsonData.customItem, otherwise false.
                val json = current.jsonData.asKaipiaoMap() ?: emptyMap()
                val bookset = json["bookset"].asKaipiaoMap()
                book = KaipiaoBookData(
                    bookId = current.bookId,
                    bookRole = current.bookRole,
                    managerRole = current.managerRole > 0,
                    customItem = bookset?.get("customItem").asKaipiaoBoolean(json["customItem"].asKaipiaoBoolean()),
                )
            }
        }
        // Both steps read book.bookId, so they must run after the book is resolved above;
        // permission is refreshed before the items load.
        refreshOverviewAuth()
        loadCustomItems()
    }

    // Tapping the selected row clears it, and tapping another row selects it. The event fires
    // immediately, while onBack runs 100 ms later in scope and is dropped if the page leaves
    // composition first.
    fun onSelectClick(item: KaipiaoItem) {
        if (!checkOverviewAuth()) return
        if (curItem == item.itemName) {
            curItem = ""
            curItemId = 0L
        } else {
            curItem = item.itemName
            curItemId = item.id
        }
        emitSelection(curItem, curItemId)
        scope.launch {
            delay(100L)
            latestOnBack()
        }
    }

    // Any one of three grants lets the user edit: the admin role string, managerRole, or the
    // book's customItem flag. The current item list is passed along so the edit screen starts from
    // it.
    fun onCustom() {
        if (!checkOverviewAuth()) return
        if (currentBookRole() != "管理员" &&
            !book.managerRole &&
            !book.customItem
        ) {
            Uni.showModal(
                content = "您暂无自定义项目名称的权限，如需自定义请联系此账本管理员设置。",
                showCancel = false,
                confirmText = "确定",
            )
            return
        }
        latestOnNavigate(
            ROUTE_CUSTOM_EDIT,
            mapOf(
                "title" to "开票过户",
                "type" to KAIPIAO_TYPE,
                "book" to book.toRouteMap(),
                "customItems" to customItems.map { it.toRouteMap() },
            ),
        )
    }

    // 初始化加载（params 变化时重新执行）
    LaunchedEffect(params) {
        // State is reseeded from the route before routeReady is set, so the lifecycle observer is
        // only registered once these values are in place.
        routeState = initialRoute
        book = initialRoute.book
        curItem = initialRoute.item
        curItemId = initialRoute.itemId
        searchText = initialRoute.searchText
        routeReady = true

        ensureBookThenLoad()
    }

    // 生命周期：仅监听 onResume（恢复可见时刷新一次）
    DisposableEffect(lifecycleOwner, routeReady) {
        // Until the route is ready, no observer is registered and disposal is a no-op; the effect
        // restarts when routeReady flips.
        if (!routeReady) return@DisposableEffect onDispose { }

        // The first ON_RESUME only marks hasResumed, because the initial load already covers it.
        // Later resumes, such as returning from the edit screen, refresh both permission and
        // items.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (hasResumed) {
                    scope.launch {
                        refreshOverviewAuth()
                        loadCustomItems()
                    }
                } else {
                    hasResumed = true
                }
            }
        }

        // Removing the observer in onDispose keeps a restarted effect from stacking a second
        // observer on the same lifecycle.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Matching is case-sensitive and works both ways. The search "AB" keeps an item named "ABC"
    // because the name contains it, and also an item named "A" because the search contains that
    // name.
    val filteredItems = customItems.filter { item ->
        searchText.isBlank() ||
            item.itemName.contains(searchText) ||
            searchText.contains(item.itemName)
    }
    // Chooses between the no-results text and the no-items text, depending on whether a search is
    // active.
    val emptyText = if (searchText.isNotBlank()) "无搜索项目" else "暂无开票过户项目"

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The right button passes onCustom by reference, so the permission checks run on each tap.
        NavBar(
            title = "开票过户",
            onBackClick = latestOnBack,
            rightButton = {
                KaipiaoNavAction(text = "自定义", onClick = ::onCustom)
            },
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each keystroke updates searchText, which recomputes filteredItems on the next
            // composition. The text is not saved anywhere else.
            SearchInputBar(
                modifier = Modifier.weight(1f),
                placeholder = "快速搜索",
                text = searchText,
                inputBarHeight = 32f,
                inputBarBackgroundColor = colorResource(id = R.color.color_F0F0F0),
                inputBarBorderRadius = 9f,
                onTextChange = { searchText = it },
            )
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_F0F0F0)),
        ) {
            // An empty filter result shows a single placeholder row instead of any items.
            if (filteredItems.isEmpty()) {
                item(key = "empty") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 150.dp),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            text = emptyText,
                            color = colorResource(id = R.color.color_8B8B8B),
                            fontSize = displayService.getFontSize(14f).sp,
                        )
                    }
                }
            } else {
                // The index is part of the key, so two items with the same id and name still get
                // distinct keys.
                itemsIndexed(items = filteredItems, key = { index, item -> "${item.id}-${item.itemName}-$index" }) { _, item ->
                    KaipiaoItemRow(
                        item = item,
                        selected = curItem == item.itemName,
                        onClick = { onSelectClick(item) },
                    )
                }
            }
            // The bottom spacer is always appended, even after the empty placeholder.
            item("bottom-space") {
                Box(modifier = Modifier.height(10.dp))
            }
        }
    }
}

/**
 * Plain text button for the nav bar, with a 44 dp tall tap area.
 */
@Composable
private fun KaipiaoNavAction(
    text: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .height(44.dp)
            .padding(horizontal = 8.dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A selected row shows red text and a check icon; every row draws its own bottom divider.
 */
@Composable
internal fun KaipiaoItemRow(
    item: KaipiaoItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val lineColor = colorResource(id = R.color.color_DCDCDC)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .drawBehind {
                // The line is shifted up by half its stroke so it stays inside the row's bounds:
                // at density 2, h is 1 px and the line sits at height minus 0.5 px.
                val h = 0.5.dp.toPx()
                val adjust = h / 2f
                drawLine(
                    color = lineColor,
                    start = Offset(0f, size.height - adjust),
                    end = Offset(size.width, size.height - adjust),
                    strokeWidth = h,
                )
            }
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = item.itemName,
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            color = colorResource(
                id = if (selected) R.color.color_C40000 else R.color.color_454545,
            ),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The check icon is only composed for the selected row, padded 50 dp from the end.
        if (selected) {
            Image(
                painter = painterResource(id = R.drawable.check),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 50.dp)
                    .size(20.dp),
            )
        }
    }
}

/**
 * The service's displayName becomes itemName, and that name is what selection and search compare
 * against.
 */
private fun BookCustomItem.toKaipiaoItem(): KaipiaoItem {
    return KaipiaoItem(
        id = id,
        itemName = displayName,
        remarks = remarks,
        sort = sort,
    )
}

/**
 * Uses the same keys that toKaipiaoRouteState reads from a nested "book" map, so the edit route
 * can parse it the same way.
 */
private fun KaipiaoBookData.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "customItem" to customItem,
    )
}

/**
 * The name is written under both "itemName" and "name" so either key can be read.
 */
private fun KaipiaoItem.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "itemName" to itemName,
        "name" to itemName,
        "remarks" to remarks,
        "sort" to sort,
    )
}

// 路由参数可能被包在 param / data 中，取含有开票参数的那一层
private fun Map<String, Any?>.unwrapKaipiaoRouteParams(): Map<String, Any?> {
    // The outer map wins whenever it has any route key, and "param" is checked before "data". For
    // example, {"param": {"item": "A"}} yields the inner map, but {"item": "B", "param": {...}}
    // keeps the outer one.
    val param = this["param"].asKaipiaoMap()
    val data = this["data"].asKaipiaoMap()
    if (!hasKaipiaoRouteKeys()) {
        if (param != null && param.hasKaipiaoRouteKeys()) return param
        if (data != null && data.hasKaipiaoRouteKeys()) return data
    }
    return this
}

/**
 * "searchText", "search" and "overviewAuth" are not in this list, so a map holding only those keys
 * counts as having no route keys.
 */
private fun Map<String, Any?>.hasKaipiaoRouteKeys(): Boolean {
    return containsKey("item") || containsKey("itemId") ||
        containsKey("callbackId") || containsKey("event") ||
        containsKey("book") || containsKey("bookId") ||
        containsKey("target") || containsKey("closed")
}

/**
 * For each book field, the nested "book" map wins and the top-level key is the fallback.
 * callbackId falls back to "event", and searchText falls back to "search". overviewAuth defaults
 * to true when the key is present but unreadable.
 */
private fun Map<String, Any?>.toKaipiaoRouteState(): KaipiaoRouteState {
    val bookMap = this["book"].asKaipiaoMap() ?: emptyMap()
    val target = this["target"].asKaipiaoMap()
    return KaipiaoRouteState(
        item = this["item"].asKaipiaoString(),
        itemId = this["itemId"].asKaipiaoLong(),
        callbackId = this["callbackId"].asKaipiaoString(this["event"].asKaipiaoString()),
        book = KaipiaoBookData(
            bookId = bookMap["bookId"].asKaipiaoLong(this["bookId"].asKaipiaoLong()),
            bookRole = bookMap["bookRole"].asKaipiaoString(this["bookRole"].asKaipiaoString()),
            managerRole = bookMap["managerRole"].asKaipiaoBoolean(this["managerRole"].asKaipiaoBoolean()),
            customItem = bookMap["customItem"].asKaipiaoBoolean(this["customItem"].asKaipiaoBoolean()),
        ),
        hasTarget = target != null,
        targetName = target?.get("name").asKaipiaoString(),
        targetBookRole = target?.get("bookRole").asKaipiaoString(),
        closed = this["closed"].asKaipiaoBoolean(),
        hasOverviewAuthOverride = containsKey("overviewAuth"),
        overviewAuthOverride = this["overviewAuth"].asKaipiaoBoolean(true),
        searchText = this["searchText"].asKaipiaoString(this["search"].asKaipiaoString()),
    )
}

/**
 * Map keys are turned into strings, and a String is parsed as a JSON object. Unparseable text and
 * any other type give null, so callers can fall back to defaults.
 */
private fun Any?.asKaipiaoMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toKaipiaoMap()
        is String -> runCatching { JSONObject(this).toKaipiaoMap() }.getOrNull()
        else -> null
    }
}

/**
 * Keeps JSON key order; nested values are stored as returned by opt, and asKaipiaoMap converts
 * them later when read.
 */
private fun JSONObject.toKaipiaoMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key)
    }
    return map
}

/**
 * Numbers and booleans are turned into text, while maps, lists and other objects fall back to the
 * default.
 */
private fun Any?.asKaipiaoString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * A string goes through Long first and then Double, so "12.7" becomes 12 by truncation, while
 * "abc" gives the default. A boolean becomes 1 or 0.
 */
private fun Any?.asKaipiaoLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * A number is truncated before the test, so 0.5 becomes 0 and gives false. A string gives true
 * only for "true" or "1" in any case, and any other text such as "yes" gives false rather than the
 * default.
 */
private fun Any?.asKaipiaoBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val text = trim().lowercase(Locale.ROOT)
            text == "true" || text == "1"
        }
        else -> defaultValue
    }
}
