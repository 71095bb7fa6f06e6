/*
 * Renders a Compose screen for picking one after-sales guarantee item from a book's custom item
 * list, and reports the choice through a sticky event keyed by the route's callback id. Route
 * params are unwrapped from one of several possible wrappers and parsed leniently into a
 * GuaranteeRouteState, which seeds the composable's selection, book and search state. A launched
 * effect then resolves the current book if none came in, refreshes the overview permission and
 * loads the items; later lifecycle resumes repeat the last two steps. Taps pass a shared
 * permission check before either selecting, which emits and then navigates back, or opening the
 * custom edit route.
 */
package cn.valrorio.book.pages.book.car.guarantee

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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

/**
 * Item type used both when fetching the list from the items service and in the params sent to the
 * custom edit route.
 */
private const val GUARANTEE_TYPE = "soldGuarantee"

private const val ROUTE_CUSTOM_EDIT = "pages/book/common/custom/edit"

/**
 * Public entry that forwards to BookCarGuaranteeGuaranteePage with the default modifier.
 */
@Composable
fun Guarantee(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarGuaranteeGuaranteePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Second entry name with the same forwarding as Guarantee; neither entry exposes a modifier.
 */
@Composable
fun GuaranteePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarGuaranteeGuaranteePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Owns all screen state: card taps and reloads both write curItem and curItemId, and emitSelection
 * reads routeState as it stands when called.
 */
@Composable
fun BookCarGuaranteeGuaranteePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BookCarGuarantee") }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Held as updated state so long-lived callbacks, such as the lifecycle observer and the
    // delayed back navigation, call the latest lambdas passed in by the caller.
    val onBackState = rememberUpdatedState(onBack)
    val onNavigateState = rememberUpdatedState(onNavigate)

    // Parsed once per params instance; the route-derived states below are also keyed on params, so
    // a new params map resets them, while customItems, overviewAuthValue and the ready flags
    // survive.
    val initialRoute = remember(params) { params.unwrapGuaranteeRouteParams().toGuaranteeRouteState() }
    var routeState by remember(params) { mutableStateOf(initialRoute) }
    var book by remember(params) { mutableStateOf(routeState.book) }
    var curItem by remember(params) { mutableStateOf(routeState.item) }
    var curItemId by remember(params) { mutableStateOf(routeState.itemId) }
    var searchText by remember(params) { mutableStateOf(routeState.searchText) }
    var customItems by remember { mutableStateOf<List<GuaranteeItem>>(emptyList()) }
    // Defaults to true, so until the first refresh finishes the permission check passes unless the
    // route is closed, has a target or carries an override.
    var overviewAuthValue by remember { mutableStateOf(true) }
    var routeReady by remember { mutableStateOf(false) }
    // The first ON_RESUME after the route is ready only arms reloading on later resumes.
    var resumedOnce by remember { mutableStateOf(false) }

    // A route-supplied overviewAuth value wins and skips the service call; otherwise the book id
    // falls back to bookService.bookId when the local id is not positive.
    suspend fun refreshOverviewAuth() {
        if (routeState.hasOverviewAuthOverride) {
            overviewAuthValue = routeState.overviewAuthOverride
            return
        }

        val value = withContext(Dispatchers.IO) {
            bookService.overviewAuth(book.bookId.takeIf { it > 0L } ?: bookService.bookId)
        }
        overviewAuthValue = value
    }

    // Without a positive book id the list is cleared and the selection is left alone. Service
    // failures are logged and leave an empty list, also without changing the selection.
    suspend fun loadCustomItems() {
        if (book.bookId <= 0L) {
            customItems = emptyList()
            return
        }

        try {
            val items = withContext(Dispatchers.IO) {
                bookItemsService.getItems(
                    bookId = book.bookId,
                    type = GUARANTEE_TYPE,
                )
            }.map { it.toGuaranteeItem() }
            customItems = items

            // Matching by id lets a renamed item keep its selection: with curItemId 7 and item 7
            // now named B, curItem becomes B and that name is emitted.
            val selectedItem = items.firstOrNull { curItemId > 0L && it.id == curItemId }
            if (selectedItem != null) {
                curItem = selectedItem.itemName
                emitSelection(routeState, curItem, curItemId)
            }
            // If the current name is not in the fresh list, selection and search text are cleared
            // and an empty selection is emitted without remarks. With curItem empty this also runs
            // unless some item has an empty name.
            if (items.none { it.itemName == curItem }) {
                curItem = ""
                curItemId = 0L
                searchText = ""
                emitSelection(routeState, "", 0L)
            }
        } catch (error: Exception) {
            logger.error("[Guarantee] load custom items failed", error.message ?: "")
            customItems = emptyList()
        }
    }

    // The current book is fetched only when the route gave no positive book id; managerRole is
    // true for any positive value. A null current book leaves the id at zero, so loadCustomItems
    // then clears the list.
    suspend fun ensureBookThenLoad() {
        if (book.bookId <= 0L) {
            val current = withContext(Dispatchers.IO) {
                bookService.getCurrentBook()
            }
            if (current != null) {
                val json = current.jsonData.toGuaranteeMap() ?: emptyMap()
                val bookset = json["bookset"].toGuaranteeMap()
                book = GuaranteeBookData(
                    bookId = current.bookId,
                    bookRole = current.bookRole,
                    managerRole = current.managerRole > 0,
                    customItem = bookset?.get("customItem").toGuaranteeBoolean(json["customItem"].toGuaranteeBoolean()),
                )
            }
        }

        // Permission is refreshed before items load, and both run one after the other in the
        // caller's coroutine.
        refreshOverviewAuth()
        loadCustomItems()
    }

    LaunchedEffect(params) {
        // An empty map means no route data, so a failure toast is shown and the screen backs out
        // without loading anything.
        if (params.isEmpty()) {
            Uni.showFailToast("页面参数错误")
            onBackState.value()
            return@LaunchedEffect
        }

        // Re-seeds the state from the parsed route before routeReady enables the resume observer.
        routeState = initialRoute
        book = initialRoute.book
        curItem = initialRoute.item
        curItemId = initialRoute.itemId
        searchText = initialRoute.searchText
        routeReady = true
        ensureBookThenLoad()
    }

    // Keyed on routeReady so the observer is attached only after the initial load has been
    // started.
    DisposableEffect(lifecycleOwner, routeReady) {
        if (!routeReady) return@DisposableEffect onDispose {}
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (resumedOnce) {
                    // Later resumes reload permission and items in the composition scope, so that
                    // work is cancelled when the screen leaves composition.
                    scope.launch {
                        refreshOverviewAuth()
                        loadCustomItems()
                    }
                } else {
                    resumedOnce = true
                }
            }
        }
        // addObserver replays lifecycle events up to the owner's current state, so an already
        // resumed owner delivers an ON_RESUME at once; that one only sets resumedOnce.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing on dispose stops reloads once the owner or routeReady changes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Matching is two-way, case-sensitive substring containment: search ab keeps item abc, and
    // search abcd keeps item bc. A blank search keeps every item.
    val filteredItems = customItems.filter { item ->
        searchText.isBlank() || item.itemName.contains(searchText) || searchText.contains(item.itemName)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "选择售后质保类型",
            onBackClick = { onBackState.value() },
            rightButton = {
                GuaranteeNavAction(text = "编辑") {
                    // Edit rights are checked inside onCustomClick, not here.
                    onCustomClick(
                        routeState = routeState,
                        book = book,
                        overviewAuth = overviewAuthValue,
                        customItems = customItems,
                        onNavigate = onNavigateState,
                    )
                }
            },
        )

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            // The empty-state text differs by whether a search is active.
            if (filteredItems.isEmpty()) {
                item(key = "empty") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 150.dp),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            text = if (searchText.isNotBlank()) "无搜索项目" else "暂无售后质保类型项目",
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = displayService.getFontSize(14f).sp,
                        )
                    }
                }
            } else {
                itemsIndexed(
                    items = filteredItems,
                    key = { index, item -> "${item.id}-${item.itemName}-$index" },
                ) { _, item ->
                    GuaranteeItemCard(
                        item = item,
                        selected = curItem == item.itemName,
                        remarks = item.displayRemarks(),
                        onClick = {
                            onSelectClick(
                                routeState = routeState,
                                overviewAuth = overviewAuthValue,
                                curItem = curItem,
                                item = item,
                                onSelected = {
                                    curItem = it.first
                                    curItemId = it.second
                                },
                                scope = scope,
                                onBack = { onBackState.value() },
                            )
                        },
                    )
                }
            }
            item(key = "bottom-space") {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.dp),
                )
            }
        }
    }
}

/**
 * Text button for the nav bar's right slot; the whole 44dp-high row is clickable.
 */
@Composable
private fun GuaranteeNavAction(
    text: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .height(44.dp)
            .padding(horizontal = 6.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Selection changes the background and title colours and adds a check icon; remarks arrive already
 * formatted by displayRemarks.
 */
@Composable
private fun GuaranteeItemCard(
    item: GuaranteeItem,
    selected: Boolean,
    remarks: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(7.5.dp))
                .background(colorResource(if (selected) R.color.color_DCDCDC else R.color.color_FFFFFF))
                .clickable(onClick = onClick)
                .padding(vertical = 9.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 15.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = item.itemName,
                        color = colorResource(if (selected) R.color.color_C40000 else R.color.color_454545),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = remarks,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(12f).sp,
                        modifier = Modifier.padding(top = 1.dp),
                    )
                }

                if (selected) {
                    Image(
                        painter = painterResource(R.drawable.check),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 15.dp)
                            .size(20.dp),
                    )
                }
            }
        }
    }
}

/**
 * Requires the overview check first, then edit rights: the effective role must equal the
 * administrator role string, or the book must grant managerRole or customItem. Otherwise a modal
 * explains and nothing navigates.
 */
private fun onCustomClick(
    routeState: GuaranteeRouteState,
    book: GuaranteeBookData,
    overviewAuth: Boolean,
    customItems: List<GuaranteeItem>,
    onNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    if (!checkOverviewAuth(routeState, overviewAuth)) return
    if (currentBookRole(routeState, book) != "管理员" && !book.managerRole && !book.customItem) {
        Uni.showModal(
            content = "您暂无自定义项目名称的权限，如需自定义请联系此账本管理员设置。",
            showCancel = false,
            confirmText = "确定",
        )
        return
    }

    // Sends the book flags and the current items as plain maps built by the toRouteMap helpers.
    onNavigate.value(
        ROUTE_CUSTOM_EDIT,
        mapOf(
            "title" to "售后质保类型",
            "type" to GUARANTEE_TYPE,
            "book" to book.toRouteMap(),
            "customItems" to customItems.map { it.toRouteMap() },
        ),
    )
}

/**
 * Tapping the selected item deselects it (empty name, id 0, empty remarks); tapping another
 * selects it with its trimmed remarks. Local state is updated and the event emitted before the
 * delayed back navigation.
 */
private fun onSelectClick(
    routeState: GuaranteeRouteState,
    overviewAuth: Boolean,
    curItem: String,
    item: GuaranteeItem,
    onSelected: (Pair<String, Long>) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    onBack: () -> Unit,
) {
    if (!checkOverviewAuth(routeState, overviewAuth)) return

    val name = item.itemName
    val nextId = item.id
    val isSelected = curItem == name
    val nextRemarks: String
    val nextCurItem: String
    val nextCurItemId: Long
    if (isSelected) {
        nextCurItem = ""
        nextCurItemId = 0L
        nextRemarks = ""
    } else {
        nextCurItem = name
        nextCurItemId = nextId
        nextRemarks = item.rawRemarks()
    }
    onSelected(Pair(nextCurItem, nextCurItemId))
    emitSelection(
        routeState = routeState,
        item = nextCurItem,
        itemId = nextCurItemId,
        remarks = nextRemarks,
    )
    // The 100 ms delay runs in the composition scope, so if the screen leaves composition first,
    // the back call never happens.
    scope.launch {
        delay(100)
        onBack()
    }
}

/**
 * Returns true when editing is allowed; otherwise shows one modal whose message is chosen in the
 * order closed, target, then overview-only, and returns false.
 */
private fun checkOverviewAuth(
    routeState: GuaranteeRouteState,
    overviewAuth: Boolean,
): Boolean {
    if (routeState.overviewAuth(overviewAuth)) return true

    val message = when {
        routeState.closed -> "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。"
        // A blank target name is replaced by a fallback label in the message.
        routeState.hasTarget -> "您正在以${routeState.targetName.ifBlank { "目标成员" }}的身份查看车辆无法操作！"
        else -> "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。"
    }
    Uni.showModal(content = message, showCancel = false, confirmText = "确定")
    return false
}

/**
 * The target's role is used whenever a target map was present, even if its bookRole is empty.
 */
private fun currentBookRole(
    routeState: GuaranteeRouteState,
    book: GuaranteeBookData,
): String {
    return if (routeState.hasTarget) routeState.targetBookRole else book.bookRole
}

/**
 * Does nothing without a callback id. Item and id are each written under two keys; remarks is
 * included only when non-null, so reload-driven emissions omit it, while taps always send it,
 * possibly empty.
 */
private fun emitSelection(
    routeState: GuaranteeRouteState,
    item: String,
    itemId: Long,
    remarks: String? = null,
) {
    if (routeState.callbackId.isBlank()) return
    EventUtil.fireSticky(
        routeState.callbackId,
        buildMap<String, Any?> {
            put("item", item)
            put("name", item)
            put("itemId", itemId)
            put("id", itemId)
            remarks?.let { put("remarks", it) }
        },
    )
}

/**
 * Closed or targeted routes are always read-only; otherwise a route override wins over the service
 * value. Example: closed true gives false even with override true.
 */
private fun GuaranteeRouteState.overviewAuth(defaultValue: Boolean): Boolean {
    if (closed || hasTarget) return false
    return if (hasOverviewAuthOverride) overviewAuthOverride else defaultValue
}

/**
 * The service item's displayName becomes the item name.
 */
private fun BookCustomItem.toGuaranteeItem(): GuaranteeItem {
    return GuaranteeItem(
        id = id,
        itemName = displayName,
        remarks = remarks,
        sort = sort,
    )
}

private fun GuaranteeItem.rawRemarks(): String {
    return remarks.trim()
}

/**
 * Trimmed remarks, or a fallback label when blank; this is for display only, while selection emits
 * rawRemarks.
 */
private fun GuaranteeItem.displayRemarks(): String {
    return rawRemarks().ifBlank { "无" }
}

/**
 * itemName is written under both itemName and name; remarks stay untrimmed here.
 */
private fun GuaranteeItem.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "itemName" to itemName,
        "name" to itemName,
        "remarks" to remarks,
        "sort" to sort,
    )
}

private fun GuaranteeBookData.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "customItem" to customItem,
    )
}

/**
 * Nested candidates are parsed first, but the top level wins whenever it has any route key.
 * Example: {param: "{"itemId":3}"} has no top-level key, so the JSON string under param is parsed
 * and returned. If nothing matches, the original map is returned.
 */
private fun Map<String, Any?>.unwrapGuaranteeRouteParams(): Map<String, Any?> {
    val nestedParam = get("param").toGuaranteeMap()
    val nestedParams = get("params").toGuaranteeMap()
    val nestedData = get("data").toGuaranteeMap()
    val nestedPayload = get("payload").toGuaranteeMap()

    if (hasGuaranteeRouteKeys()) return this
    if (nestedParam?.hasGuaranteeRouteKeys() == true) return nestedParam
    if (nestedParams?.hasGuaranteeRouteKeys() == true) return nestedParams
    if (nestedData?.hasGuaranteeRouteKeys() == true) return nestedData
    if (nestedPayload?.hasGuaranteeRouteKeys() == true) return nestedPayload
    return this
}

/**
 * Any one key is enough; overviewAuth or searchText alone does not mark a map as route data.
 */
private fun Map<String, Any?>.hasGuaranteeRouteKeys(): Boolean {
    return containsKey("item") ||
        containsKey("itemId") ||
        containsKey("callbackId") ||
        containsKey("event") ||
        containsKey("book") ||
        containsKey("bookId") ||
        containsKey("target") ||
        containsKey("closed")
}

/**
 * Every field has a fallback: book fields read the nested book map first, then top-level keys;
 * callbackId falls back to event and searchText to search. hasTarget only needs target to parse as
 * a map, so an empty object counts.
 */
private fun Map<String, Any?>.toGuaranteeRouteState(): GuaranteeRouteState {
    val bookMap = get("book").toGuaranteeMap() ?: emptyMap()
    val targetMap = get("target").toGuaranteeMap()
    return GuaranteeRouteState(
        item = get("item").toGuaranteeString(""),
        itemId = get("itemId").toGuaranteeLong(),
        callbackId = get("callbackId").toGuaranteeString(get("event").toGuaranteeString("")),
        book = GuaranteeBookData(
            bookId = bookMap["bookId"].toGuaranteeLong(get("bookId").toGuaranteeLong()),
            bookRole = bookMap["bookRole"].toGuaranteeString(get("bookRole").toGuaranteeString("")),
            managerRole = bookMap["managerRole"].toGuaranteeBoolean(get("managerRole").toGuaranteeBoolean()),
            customItem = bookMap["customItem"].toGuaranteeBoolean(get("customItem").toGuaranteeBoolean()),
        ),
        hasTarget = targetMap != null,
        targetName = targetMap?.get("name").toGuaranteeString(""),
        targetBookRole = targetMap?.get("bookRole").toGuaranteeString(""),
        closed = get("closed").toGuaranteeBoolean(),
        hasOverviewAuthOverride = containsKey("overviewAuth"),
        overviewAuthOverride = get("overviewAuth").toGuaranteeBoolean(true),
        searchText = get("searchText").toGuaranteeString(get("search").toGuaranteeString("")),
    )
}

/**
 * Map keys are stringified; a String is parsed as a JSON object and yields null when parsing
 * fails, as does any other type.
 */
private fun Any?.toGuaranteeMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Values stay as opt returns them, so nested objects remain JSONObject and are converted later by
 * toGuaranteeMap.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val output = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        output[key] = opt(key)
    }
    return output
}

/**
 * Numbers and booleans become their text; other types fall back to the default.
 */
private fun Any?.toGuaranteeString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Strings try integer then decimal parsing with truncation, so 12.7 gives 12; true gives 1; text
 * that does not parse gives the default.
 */
private fun Any?.toGuaranteeLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is String -> trim().toLongOrNull()
            ?: trim().toDoubleOrNull()?.toLong()
            ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers count as true when toInt is non-zero, so 0.5 is false; after trimming, strings accept
 * only true in any case or 1, so yes is false.
 */
private fun Any?.toGuaranteeBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase() == "true" || trim() == "1"
        else -> defaultValue
    }
}
