package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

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
    // Effects and the lifecycle observer read these holders, so they always call the newest
    // callbacks without being restarted when the caller passes new lambdas.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)

    var title by remember { mutableStateOf("选择项目") }
    var type by remember { mutableStateOf("") }
    var parent by remember { mutableStateOf("") }
    var book by remember { mutableStateOf(CustomItemsBookInfo()) }
    var curItem by remember { mutableStateOf("项目") }
    var curItemId by remember { mutableStateOf(0L) }
    var customItems by remember { mutableStateOf<List<CustomItemsOption>>(emptyList()) }
    var event by remember { mutableStateOf("") }
    var contains by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var placeholder by remember { mutableStateOf("填写项目") }
    var muti by remember { mutableStateOf(false) }
    var mutiList by remember { mutableStateOf<List<String>>(emptyList()) }
    var cancel by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var lastClickAt by remember { mutableStateOf(0L) }
    var routeReady by remember { mutableStateOf(false) }
    var resumedOnce by remember { mutableStateOf(false) }

    // Copies the route params into page state, then loads the list.
    LaunchedEffect(params) {
        val route = unwrapRouteParams(params)
        title = asString(route["title"], "选择项目").trim().ifBlank { "选择项目" }
        type = asString(route["type"]).trim()
        parent = asString(route["parent"])
        // An empty or blank event falls back to callbackId, so either route key can name the
        // result channel.
        event = asString(route["event"]).trim().ifBlank { asString(route["callbackId"]).trim() }
        // A missing curItem keeps the current value, which starts as "项目".
        curItem = asString(route["curItem"], curItem)
        curItemId = asLong(route["curItemId"])
        contains = asString(route["contains"])
        name = asString(route["name"])
        search = asString(route["search"])
        // A blank placeholder keeps the previous one instead of clearing the field hint.
        placeholder = asString(route["placeholder"], placeholder).trim().ifBlank { placeholder }
        muti = asBoolean(route["muti"])
        cancel = asBoolean(route["cancel"])

        val bookValue = toCustomItemsBookInfo(route["book"])
        // A nested book object counts only with a positive bookId; otherwise the flat bookId,
        // bookRole, managerRole and customItem keys build it.
        book = bookValue.takeIf { it.bookId > 0L } ?: CustomItemsBookInfo(
            asLong(route["bookId"]),
            asString(route["bookRole"]),
            asBoolean(route["managerRole"]),
            asBoolean(route["customItem"]),
        )

        val customItemList = asRecordList(route["customItems"]).map { toCustomItemsOption(it) }
        // An empty route list never overwrites items that are already held.
        if (customItemList.isNotEmpty()) customItems = customItemList

        if (muti) {
            // The comma list is the inverse of onDone's join: "A,,B" gives [A, B], and a blank
            // curItem gives an empty list.
            mutiList = curItem.takeIf { it.isNotBlank() }?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
        }

        // Without a type the page leaves at once, and routeReady stays false, so neither the
        // effect load nor resume refreshes ever run.
        if (type.isBlank()) {
            Uni.showFailToast("参数错误")
            latestOnBack.value()
            return@LaunchedEffect
        }
        routeReady = true
        getCustomItems(logger, type, title, placeholder, book, customItems, curItem, curItemId, event, name, search)
    }

    // The load is tied to routeReady and is cancelled when routeReady changes or the page leaves
    // composition; its failures are only logged.
    DisposableEffect(routeReady) {
        val job = if (routeReady) {
            scope.launch {
                runCatching {
                    getCustomItems(logger, type, title, placeholder, book, customItems, curItem, curItemId, event, name, search)
                }.onFailure {
                    logger.e("getCustomItems", it)
                }
            }
        } else {
            null
        }
        onDispose {
            job?.cancel()
        }
    }

    // A newly added observer is first brought up to the current state, so it gets an ON_RESUME
    // straight away while the page is resumed.
    DisposableEffect(lifecycleOwner, routeReady) {
        val observer = LifecycleEventObserver { _, lifecycleEvent ->
            when (lifecycleEvent) {
                Lifecycle.Event.ON_RESUME -> {
                    if (!routeReady) return@LifecycleEventObserver
                    // The first resume follows the initial load, so only later ones refresh.
                    if (!resumedOnce) {
                        resumedOnce = true
                        return@LifecycleEventObserver
                    }
                    scope.launch {
                        // The delegated states are read when this runs, so the refresh uses
                        // current values, not those at registration.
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

    val visibleItems = customItems.filter { isSearch(search, it) }
    BoxWithConstraints(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // At 600dp or wider, header and list sit side by side in a 40/60 split.
        if (maxWidth >= 600.dp) {
            Row(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.weight(0.4f).fillMaxHeight().padding(start = 20.dp, end = 10.dp, bottom = 20.dp)) {
                    CustomItemsHeaderPanel(
                        title = title,
                        search = search,
                        muti = muti,
                        cancel = cancel,
                        onBack = { latestOnBack.value() },
                        onSearchChange = { search = it },
                        onCancel = { latestOnBack.value() },
                        onDone = {
                            curItem = mutiList.joinToString(",")
                            latestOnBack.value()
                        },
                    )
                }
                CustomItemsListPanel(
                    type = type,
                    search = search,
                    loading = loading,
                    items = visibleItems,
                    modifier = Modifier.weight(0.6f).fillMaxHeight().padding(start = 10.dp, end = 20.dp, bottom = 20.dp).fillMaxHeight(),
                    onNavigate = latestOnNavigate.value,
                    onItemClick = { item ->
                        if (!muti) {
                            // Single choice stores the name and leaves at once.
                            curItem = item.name
                            latestOnBack.value()
                        } else {
                            val index = mutiList.indexOf(item.name)
                            // This toggles membership; minus drops only the first match, so a name
                            // listed twice in curItem needs two clicks to go.
                            if (index < 0) mutiList = mutiList + item.name else mutiList = mutiList - item.name
                        }
                    },
                )
            }
        } else {
            // Only the narrow layout pads for the status bar.
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                CustomItemsHeaderPanel(
                    title = title,
                    search = search,
                    muti = muti,
                    cancel = cancel,
                    onBack = { latestOnBack.value() },
                    onSearchChange = { search = it },
                    onCancel = { latestOnBack.value() },
                    onDone = {
                        curItem = mutiList.joinToString(",")
                        latestOnBack.value()
                    },
                )
                CustomItemsListPanel(
                    type = type,
                    search = search,
                    loading = loading,
                    items = visibleItems,
                    modifier = Modifier.fillMaxSize().padding(start = 10.dp, end = 10.dp),
                    onNavigate = latestOnNavigate.value,
                    onItemClick = { item ->
                        if (!muti) {
                            curItem = item.name
                            latestOnBack.value()
                        } else {
                            val index = mutiList.indexOf(item.name)
                            if (index < 0) mutiList = mutiList + item.name else mutiList = mutiList - item.name
                        }
                    },
                )
            }
        }
    }
}
