/*
 * Shows a searchable list of car labels for a book, lets the user tick labels, and then either
 * returns the choice through an event or posts it for an existing bill. Route params are first
 * parsed into a CarLabelRouteState. The book is resolved, the edit right is checked, and the
 * labels are loaded with checked flags taken from the preselected names and ids. The items state
 * is the single list that row taps rewrite and that saving reads. On resume the labels are
 * reloaded while the current selection is kept. The Any? converters at the end turn loosely typed
 * route values, JSON objects and JSON strings into typed values with defaults.
 */
package cn.valrorio.book.pages.book.car.car_label

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.book.services.getBookItemsService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Route opened by the "自定义" button; it receives a title, type "label", the book as a map and the
 * current custom items as maps.
 */
private const val ROUTE_CUSTOM_EDIT = "pages/book/common/custom/edit"

private val logger = Logger("CarLabel")

/**
 * CarLabel, CarLabelPage and BookCarCarLabelCarLabelPage take the same arguments and all end in
 * the same private CarLabelScreen.
 */
@Composable
fun CarLabel(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarCarLabelCarLabelPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CarLabelPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarCarLabelCarLabelPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BookCarCarLabelCarLabelPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CarLabelScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
private fun CarLabelScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Scope bound to the composition; the save request and the resume reloads run on it and are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The lifecycle observer and the launched coroutines outlive a single composition, so they
    // call the latest lambdas through these delegates rather than the ones captured at first
    // composition.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)

    // Holds default values until the LaunchedEffect below replaces it, so editable and the button
    // text are computed from defaults during the first frames.
    var routeParams by remember { mutableStateOf(CarLabelRouteState()) }
    var customItems by remember { mutableStateOf<List<BookCustomItem>>(emptyList()) }
    var items by remember { mutableStateOf<List<LabelItem>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    // Result of checkOverviewAuth for the resolved book; false makes editable false while not
    // closed and without target, which leads to the overview-book modal in showReadonlyTip.
    var overviewAuthStore by remember { mutableStateOf(true) }
    // Stays false while a load is running; it blocks resume reloads and is also passed to
    // rememberHasUnsavedChanges.
    var initialized by remember { mutableStateOf(false) }
    // Example: closed=false, no target, overviewAuthStore=true gives true; any one of these
    // turning the other way gives false.
    val editable = !routeParams.closed && !routeParams.hasTarget && overviewAuthStore
    // A positive billId means saving posts to the server, so the button reads "保存"; otherwise "确定"
    // and the choice only goes back through the event.
    val saveButtonText = if (routeParams.billId > 0L) "保存" else "确定"
    // Bottom navigation inset, added to the bottom bar height so the button stays above the system
    // bar.
    val safeAreaBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The "不标记" entry is never listed; the search matches in both directions.
    val filteredItems = remember(items, query) {
        // Example: query "车" keeps "小车"; query "小车A" also keeps "小车" because the query contains
        // the name.
        items.filter { item ->
            item.name != "不标记" &&
                (query.isBlank() || item.name.contains(query) || query.contains(item.name))
        }
    }

    // Selected label names and ids, each joined with ",".
    fun collectSelected(): Pair<String, String> {
        // Reads the full items list, not filteredItems, so labels hidden by the search still
        // count. Example: checked items (3, "A") and (7, "B") give ("A,B", "3,7").
        val selected = items.filter { it.checked }
        return selected.map { it.name }.joinToString(",") to selected.map { it.id.toString() }.joinToString(",")
    }

    fun saveSelection() {
        // When not editable this shows the matching modal and returns false, so nothing is saved.
        if (!showReadonlyTip(editable, routeParams)) {
            return
        }
        val (carLabel, carLabelIds) = collectSelected()
        // Without a bill the choice is only handed back through the event and the screen closes at
        // once, with no network call.
        if (routeParams.billId <= 0L) {
            emitSelection(routeParams, carLabel, carLabelIds)
            currentOnBack()
            return
        }
        scope.launch {
            try {
                Uni.showLoading("正在保存")
                val response = withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher while the loading indicator is shown.
                    postCarLabelSelection(carLabel, carLabelIds, mutableStateOf(routeParams))
                }
                Uni.hideLoading()
                // responseCode reads "code" and falls back to "status"; any value other than 200
                // shows "msg", then "message", then "保存失败".
                if (responseCode(response) != 200) {
                    Uni.showFailToast(responseMessage(response, "保存失败"))
                } else {
                    Uni.showSuccessToast("保存成功")
                    emitSelection(routeParams, carLabel, carLabelIds)
                    // The screen closes only after the event is fired and the success toast has
                    // had one second to show.
                    delay(1000)
                    currentOnBack()
                }
            } catch (cause: Throwable) {
                // Hidden before the rethrow so a cancelled request does not leave the loading
                // indicator on screen.
                Uni.hideLoading()
                if (cause is CancellationException) throw cause
                logger.error("[CarLabel] save failed", cause.message.orEmpty())
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }

    // Keyed on params, so a new params map runs the whole load again; initialized is false
    // meanwhile, so resume reloads skip it.
    LaunchedEffect(params) {
        initialized = false
        routeParams = toCarLabelRouteState(params)
        val book = withContext(Dispatchers.IO) { resolveBook(routeParams.book) }
        // The resolved book replaces the one from the route; later reloads and the custom-edit
        // navigation use its bookId and roles.
        routeParams = routeParams.copy(book = book)
        overviewAuthStore = withContext(Dispatchers.IO) { checkOverviewAuth(book) }
        val loaded = withContext(Dispatchers.IO) {
            // Initial ticks come from the route's "carLabel" and "carLabelIds" values.
            loadLabelItems(book.bookId, routeParams.selectedNames, routeParams.selectedIds)
        }
        customItems = loaded.first
        items = loaded.second
        initialized = true
    }

    // Reload the labels when returning to this screen, keeping the current selection.
    DisposableEffect(lifecycleOwner) {
        // Created once per lifecycleOwner, but it reads initialized and routeParams through state
        // delegates when the event arrives, so it sees their current values.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && initialized && routeParams.book.bookId > 0L) {
                scope.launch {
                    // The current ticks are turned into CSV strings and split back into lists, so
                    // loadLabelItems re-checks labels by id or name; labels no longer returned by
                    // the service drop out of the list.
                    val (selectedNames, selectedIds) = collectSelected()
                    val loaded = withContext(Dispatchers.IO) {
                        loadLabelItems(routeParams.book.bookId, selectedNames.asCsvList(), selectedIds.asCsvList())
                    }
                    customItems = loaded.first
                    items = loaded.second
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it from firing for a screen that has left
        // composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The same flag drives the NavBar back confirmation and the prompt block registered under
    // owner "car-label".
    val hasUnsavedChanges = rememberHasUnsavedChanges(items, initialized, params)
    val promptBlockOwner = rememberPromptBlockOwner("car-label")
    PromptBlockEffect(promptBlockOwner, hasUnsavedChanges, "车辆标签编辑中")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "车辆标签",
            onBackClick = currentOnBack,
            confirmUnsavedChanges = hasUnsavedChanges,
            rightButton = {
                Text(
                    text = "自定义",
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .clickable {
                            // Same read-only gate as saving; a closed, targeted or
                            // overview-restricted page cannot open the custom editor.
                            if (showReadonlyTip(editable, routeParams)) {
                                // When viewing as a target member, that member's role decides;
                                // otherwise the book's own role does.
                                val bookRole = if (routeParams.hasTarget) {
                                    routeParams.targetBookRole
                                } else {
                                    routeParams.book.bookRole
                                }
                                // Editing is allowed for role "管理员", for a book with managerRole
                                // or for one with the customItem flag; every other case gets the
                                // modal and stops.
                                if (
                                    bookRole != "管理员" && !routeParams.book.managerRole &&
                                    !routeParams.book.customItem
                                ) {
                                    Uni.showModal(
                                        content = "您暂无自定义项目名称的权限，如需自定义请联系此账本管理员设置。",
                                        showCancel = false,
                                        confirmText = "确定"
                                    )
                                    return@clickable
                                }
                                currentOnNavigate(
                                    ROUTE_CUSTOM_EDIT,
                                    mapOf(
                                        "title" to "编辑车辆标签",
                                        "type" to "label",
                                        "book" to routeParams.book.toRouteMap(),
                                        "customItems" to customItems.map { it.toRouteMap() }
                                    )
                                )
                            }
                        },
                    color = colorResource(R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        ) {
            // Both the NavBar confirm action and the bottom button call saveSelection, so they
            // behave the same.
            saveSelection()
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SearchInputBar(
                modifier = Modifier.fillMaxWidth(),
                text = query,
                onTextChange = { query = it },
                placeholder = "快速搜索"
            )
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (filteredItems.isEmpty()) {
                item { }
            } else {
                items(
                    count = filteredItems.size,
                    key = { index -> "${filteredItems[index].id}-${filteredItems[index].name}-${filteredItems[index].checked}" },
                    itemContent = { index ->
                        val item = filteredItems[index]
                        CarLabelItemRow(
                            item = item,
                            onTap = {
                                if (showReadonlyTip(editable, routeParams)) {
                                    // The toggle matches on both id and name and rewrites the full
                                    // items list; filteredItems is then recomputed because it is
                                    // remembered with items as a key.
                                    items = items.map { current ->
                                        if (current.id == item.id && current.name == item.name) {
                                            current.copy(checked = !current.checked)
                                        } else {
                                            current
                                        }
                                    }
                                }
                            }
                        )
                    }
                )
            }
            item { }
        }

        CarLabelBottomBar(
            buttonText = saveButtonText,
            safeAreaBottom = safeAreaBottom
        ) {
            saveSelection()
        }
    }
}

/**
 * Row of 52dp; a checked item shows its name in color_C40000 with toggle_check, an unchecked one
 * color_454545 with toggle_bg, and a 0.5dp divider runs along the bottom.
 */
@Composable
internal fun CarLabelItemRow(
    item: LabelItem,
    onTap: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { onTap() }
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.name,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 15.dp),
                color = colorResource(if (item.checked) R.color.color_C40000 else R.color.color_454545),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Image(
                painter = painterResource(if (item.checked) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 30.dp)
                    .size(20.dp)
            )
        }
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
    }
}

/**
 * Bar height is 54dp plus the inset; the inset is padded back out at the bottom, so the 42dp pill
 * button (86.7% wide, 21dp corners for round ends) is centered in the 48dp left under the 6dp top
 * padding.
 */
@Composable
private fun CarLabelBottomBar(
    buttonText: String,
    safeAreaBottom: Dp,
    onTap: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp + safeAreaBottom)
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 6.dp, bottom = safeAreaBottom),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.867f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable { onTap() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = buttonText,
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// Returns true when editing is allowed, otherwise explains why the page is read-only.
private fun showReadonlyTip(editable: Boolean, params: CarLabelRouteState): Boolean {
    if (editable) {
        return true
    }
    when {
        // Checks run in order: closed first, then target, then the overview case. Example: a
        // closed page viewed as a target shows only the closed modal.
        params.closed -> {
            Uni.showModal(
                content = "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。",
                showCancel = false,
                confirmText = "确定"
            )
        }
        params.hasTarget -> {
            Uni.showModal(
                content = "您正在以${params.targetName.ifBlank { "目标成员" }}的身份查看车辆无法操作！",
                showCancel = false,
                confirmText = "确定"
            )
        }
        else -> {
            Uni.showModal(
                content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
                showCancel = false,
                confirmText = "确定"
            )
        }
    }
    return false
}

private fun emitSelection(params: CarLabelRouteState, label: String, labelIds: String) {
    // Without a callbackId nothing is fired; the caller still closes the screen afterwards.
    if (params.callbackId.isBlank()) return
    // The same values are sent under two key pairs, "carLabel"/"carLabelIds" and
    // "label"/"labelIds".
    EventUtil.fire(
        params.callbackId,
        mapOf(
            "carLabel" to label,
            "carLabelIds" to labelIds,
            "label" to label,
            "labelIds" to labelIds
        )
    )
}

internal suspend fun resolveBook(params: CarLabelBookData): CarLabelBookData {
    // A positive id is kept as given; otherwise the current book from the book service is used,
    // and if there is none the input comes back unchanged, so loadLabelItems then returns empty
    // lists.
    if (params.bookId > 0L) return params
    return getBookService().getCurrentBook()?.toCarLabelBookData() ?: params
}

internal suspend fun loadLabelItems(
    bookId: Long,
    defaultCarLabel: List<String>,
    defaultCarLabelIds: List<String>
): Pair<List<BookCustomItem>, List<LabelItem>> {
    // A non-positive id returns two empty lists without calling the service.
    if (bookId <= 0L) return emptyList<BookCustomItem>() to emptyList()
    return runCatching {
        val customItems = getBookItemsService().getLabelItems(bookId, true)
        val selectedNameSet = defaultCarLabel.toSet()
        val selectedIdSet = defaultCarLabelIds.toSet()
        // An item is checked when its id, as a string, is among the ids or its displayName is
        // among the names. Example: ids ["5"] and names ["B"] check both item 5 and any item named
        // "B".
        customItems to customItems.map { item ->
            LabelItem(
                id = item.id,
                name = item.displayName,
                checked = selectedIdSet.contains(item.id.toString()) || selectedNameSet.contains(item.displayName)
            )
        }
    }.getOrElse { cause ->
        logger.error("[CarLabel] load custom items failed", cause.message.orEmpty())
        // Any failure is logged and yields empty lists, so the screen shows no rows.
        emptyList<BookCustomItem>() to emptyList()
    }
}

private fun BookEntity.toCarLabelBookData(): CarLabelBookData {
    // The book's jsonData may be a map, a JSONObject or a JSON string; anything unparsable gives
    // an empty map, so customItem becomes false.
    val jsonData = jsonData.asMap() ?: emptyMap()
    return CarLabelBookData(
        bookId = bookId,
        bookRole = bookRole,
        managerRole = managerRole > 0,
        customItem = jsonData["customItem"].asBoolean()
    )
}

private fun BookCustomItem.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "itemName" to itemName,
        "name" to name,
        "sort" to sort
    )
}

private fun toCarLabelRouteState(routeParams: Map<String, Any?>): CarLabelRouteState {
    // "book" may be a map, a JSONObject or a JSON string; otherwise a default CarLabelBookData is
    // used.
    val book = routeParams["book"].asMap()?.toCarLabelBookData() ?: CarLabelBookData()
    val target = routeParams["target"].asMap()
    return CarLabelRouteState(
        callbackId = (routeParams["callbackId"] ?: routeParams["event"]).asString(),
        billId = routeParams["billId"].asLong(),
        book = book,
        selectedNames = routeParams["carLabel"].asCsvList(),
        selectedIds = routeParams["carLabelIds"].asCsvList(),
        closed = routeParams["closed"].asBoolean(),
        hasTarget = target != null,
        targetName = target?.get("name").asString(),
        targetBookRole = target?.get("bookRole").asString()
    )
}

private fun Map<String, Any?>.toCarLabelBookData(): CarLabelBookData {
    return CarLabelBookData(
        bookId = this["bookId"].asLong(),
        bookRole = this["bookRole"].asString(),
        managerRole = this["managerRole"].asBoolean(),
        customItem = this["customItem"].asBoolean()
    )
}

// Falls back to "status" when "code" is missing or not numeric.
private fun responseCode(response: Map<String, Any?>): Int {
    // Example: {"code":"200"} gives 200; {"status":500} with no code gives 500; neither key gives
    // 0.
    return response["code"].asInt(response["status"].asInt())
}

private fun responseMessage(response: Map<String, Any?>, fallback: String): String {
    // Example: {"message":"x"} gives "x"; numbers and booleans are turned into text.
    return response["msg"].asString(response["message"].asString(fallback))
}

// Splits a comma separated value into trimmed, non-empty parts.
internal fun Any?.asCsvList(): List<String> {
    // Example: " A, ,B " gives ["A", "B"]; null or a map gives an empty list.
    return asString().split(",").map { it.trim() }.filter { it.isNotEmpty() }
}

// Accepts a map, a JSONObject or a JSON object string; anything else gives null.
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> {
            val map = LinkedHashMap<String, Any?>()
            val iterator = keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // opt keeps JSONObject.NULL and nested JSONObject or JSONArray values as they are;
                // they are not converted.
                map[key] = opt(key)
            }
            map
        }
        is String -> runCatching { JSONObject(this).asMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    // JSONObject.NULL counts as missing; maps, lists and other types also give the default.
    if (this != null && this != JSONObject.NULL) {
        if (this is String) {
            return this
        }
        if (this is Number || this is Boolean) {
            return toString()
        }
    }
    return defaultValue
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this is Number) {
        return toInt()
    }
    if (this is String) {
        // Example: "12" gives 12, while "12.5" and " 12" give the default; a Number such as 3.9 is
        // truncated to 3.
        val value = toIntOrNull()
        if (value != null) {
            return value
        }
    } else if (this is Boolean) {
        return if (this) 1 else 0
    }
    return defaultValue
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this is Number) {
        return toLong()
    }
    if (this is String) {
        // toLongOrNull does not trim, so " 7" falls to the default.
        val value = toLongOrNull()
        if (value != null) {
            return value
        }
    } else if (this is Boolean) {
        return if (this) 1L else 0L
    }
    return defaultValue
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this is Boolean) {
        return this
    }
    if (this is Number) {
        // The value is truncated first, so 0.5 gives false and -1 gives true.
        return toInt() != 0
    }
    if (this is String) {
        val value = trim().lowercase(Locale.ROOT)
        // Example: " TRUE " and "yes" give true; every other string gives false, never the
        // default.
        return value == "true" || value == "1" || value == "yes"
    }
    return defaultValue
}

private fun Any?.asList(): List<Any?> {
    // Lists are returned as they are, arrays are copied, and JSONArray items are read with opt; a
    // string that is not a JSON array and any other type give an empty list.
    return when (this) {
        is List<*> -> this
        is Array<*> -> toList()
        is JSONArray -> {
            val length = length()
            val list = ArrayList<Any?>(length)
            for (i in 0 until length) {
                list.add(opt(i))
            }
            list
        }
        is String -> runCatching { JSONArray(this).asList() }.getOrElse { emptyList() }
        else -> emptyList()
    }
}
