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

// Pieces of another version of the custom items page (date groups of records, a content block on
// untyped states, nav actions and list parts) that nothing calls and that use types no file holds.

/**
 * Holds the records listed under one date string. Two groups are equal only when both date and
 * records match.
 */
private data class CustomDateGroup(
    val date: String,
    val records: List<BookCommonRecord>,
)

// The former body of BookCommonCustomItemsPage, built on header/list panels no file holds:
/*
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

*/

// Content of the custom items page: nav bar, search row and item list,
// plus a confirm button pinned to the bottom while it is shown.
@Composable
fun BoxWithConstraintsScope.BookCommonCustomItemsContent(
    onBackState: State<() -> Unit>,
    titleState: MutableState<String>,
    scope: CoroutineScope,
    logger: Logger,
    navArgState: State<*>,
    navFlagState: MutableState<*>,
    navInputState: MutableState<*>,
    navLoadingState: MutableState<*>,
    itemsState: MutableState<*>,
    navMessageState: MutableState<*>,
    navResultState: MutableState<*>,
    searchState: MutableState<String>,
    items: List<*>,
    showConfirmState: MutableState<Boolean>,
    expandedState: MutableState<*>,
    selectedState: MutableState<*>,
    stickyTitleIndex: MutableState<*>,
    listExtraState: MutableState<*>,
    confirmResultState: MutableState<*>,
) {
    // The bottom navigation-bar inset is read once and reused for the list item height and the
    // confirm button offset.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // With no inset (0.dp), 20.dp is used instead, so bottom spacing never collapses to zero.
    val safeBottom = navBarBottom.takeIf { it > 0.dp } ?: 20.dp
    // This is a Dp value. An inset of 24.dp gives 78.dp, and no inset gives 54.dp + 20.dp = 74.dp.
    val itemHeightPx = 54.dp + safeBottom
    // This is 20% of the box's max height, so 800.dp gives 160.dp.
    val stickyBottomOffset = maxHeight * 0.2f

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = titleState.value,
            leftAction = onBackState.value,
            rightAction = {
                CustomItemsNavActions(
                    scope,
                    logger,
                    navArgState,
                    navFlagState,
                    navInputState,
                    navLoadingState,
                    itemsState,
                    titleState,
                    navMessageState,
                    navResultState,
                )
            },
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every edit is written straight into searchState. Input is capped at 9 characters.
            SearchInputBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp),
                hint = "\u5feb\u901f\u641c\u7d22",
                value = searchState.value,
                cursorColor = colorResource(R.color.color_C40000),
                maxLength = 9,
                onValueChange = { searchState.value = it },
            )
        }

        // weight(1f) gives the list whatever height is left after the nav bar and the 50.dp search
        // row.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start
            ) {
                customItemsList(
                    items as List<CustomItemsOption>,
                    scope,
                    onBackState,
                    showConfirmState,
                    itemsState as MutableState<String>,
                    expandedState as MutableState<CurrentItemUi?>,
                    selectedState as MutableState<String>,
                    stickyTitleIndex as MutableState<List<CurrentItemUi>>,
                    listExtraState as MutableState<String>,
                    confirmResultState as MutableState<List<CustomItemsOption>>,
                    itemHeightPx,
                    stickyBottomOffset,
                )
            }
        }
    }

    // This is placed after the Column in the BoxWithConstraints scope, so the button draws over
    // the bottom of the list. align() needs that box scope.
    if (showConfirmState.value) {
        // The fallback here is 10.dp, unlike the 20.dp in safeBottom, so the button's offset and
        // the item height differ when there is no inset.
        val confirmButtonBottom = if (navBarBottom > 0.dp) {
            navBarBottom
        } else {
            10.dp
        }
        val onClick = {
            confirmSelectedItems(selectedState, confirmResultState, onBackState)
        }

        CustomItemsConfirmButton(
            safeBottom,
            confirmButtonBottom,
            onClick,
            Modifier.align(Alignment.BottomCenter)
        )
    }

}

@Composable
fun customItemsNavSection(scope: CoroutineScope, logger: Logger, currentState: State<*>, firstState: MutableState<Boolean>, secondState: MutableState<String>, thirdState: MutableState<CurrentItemUi?>, fourthState: MutableState<String>, fifthState: MutableState<List<CurrentItemUi>>, sixthState: MutableState<String>, seventhState: MutableState<List<CustomItemsOption>>) {
    // The click lambda is rebuilt only when scope, logger or currentState changes. The other state
    // holders are captured at the time it is built.
    val onAdd: () -> Unit = remember(scope, logger, currentState) {
        {
            // Each click starts a new coroutine, so rapid taps can run several blocks at once.
            scope.launch(
                block = customItemsLaunchBlock(scope, logger, firstState, secondState, thirdState, fourthState, currentState, fifthState, sixthState, seventhState)
            )
        }
    }
    CustomItemsNavAction("\u81ea\u5b9a\u4e49", onAdd)}

fun customItemsValueChange(state: MutableState<String>, value: String) {
    bookCommonCustomItemsPageLambda59(state, value)}

fun LazyListScope.customItemsList(list: List<CustomItemsOption>, scope: CoroutineScope, currentState: State<*>, firstState: MutableState<Boolean>, secondState: MutableState<String>, thirdState: MutableState<CurrentItemUi?>, fourthState: MutableState<String>, fifthState: MutableState<List<CurrentItemUi>>, sixthState: MutableState<String>, seventhState: MutableState<List<CustomItemsOption>>, f: Dp, f1: Dp) {
    // An empty list shows a single placeholder row under the fixed key "empty".
    if (list.isEmpty()) {
        item(key = "empty", content = ComposableSingletonsItems.emptyItem)
    } else {
        itemsIndexed(
            itemContent = customItemsIndexedContent(list, scope, currentState, firstState, secondState, thirdState, fourthState, fifthState, sixthState, seventhState),
            items = list,
            key = { index, item -> "${item.id}-${item.itemName}-$index" }
        )
    }
    // Extra bottom space while the flag in firstState is set
    item("bottom-space") {
        // With f = 8.dp and f1 = 16.dp this is 24.dp while the flag is set and 16.dp otherwise.
        Spacer(modifier = Modifier.height(
                if (bookCommonCustomItemsPageLambda64(firstState)) f + f1 else f1
            )
        )
    }}

