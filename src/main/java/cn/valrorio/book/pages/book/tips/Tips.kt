/*
 * Shows six tabs of cars due for a reminder, each with a live count, a status filter and a panel
 * that lists the matching cars. Tab index, per-tab filters and counts live in Compose state owned
 * by CashbookTipsPage, and the helpers below receive those states and change them. After each
 * change they write a snapshot to TipsPageNavigationStateStore under pageStateKey, and a later
 * composition with the same key restores from it. Counts are fetched in parallel for all tabs on
 * entry, then kept up to date per tab by the panels. Panels are told to reload or reset through
 * counters that only ever increase.
 */
package cn.valrorio.book.pages.book.tips

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.tips.components.TipsCarsPanel
import cn.valrorio.book.pages.book.tips.components.TipsCarsPanelTipsDataChangePayload
import cn.valrorio.book.pages.book.tips.components.clearTipsCarsPanelSession
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.models.TipsInfo
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniError
import cn.valrorio.common.utils.UniShowModalResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Each entry's index must equal its position in the list, because counts, filters and signals are
 * looked up by that index. Index 4 and above is the group whose visible status is status2.
 */
internal val tipsTabs = listOf(
    TipsTabItem(0, "售卖周期快到", "售卖周期快到期车辆", "售卖周期"),
    TipsTabItem(1, "年检快到期", "年检快到期车辆", "年检"),
    TipsTabItem(2, "交强险快到期", "交强险快到期车辆", "交强险"),
    TipsTabItem(3, "商业险快到期", "商业险快到期车辆", "商业险"),
    TipsTabItem(4, "手续材料不齐", "手续材料不齐车辆", "手续材料"),
    TipsTabItem(5, "设置提醒车辆", "提醒事项车辆", "提醒事项"),
)

/**
 * The only values the status picker offers and the only ones onStatusChange accepts; the order
 * sets the picker's row indexes.
 */
private val tipsStatusOptions = listOf("全部", "库存", "已售")

@Composable
fun CashbookTipsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _: String, _: Map<String, Any?> -> },
) {
    val scope = rememberCoroutineScope()
    val labelPickerController = remember { LabelPickerController() }
    // Route values may be nested one level down under another key, so every lookup below reads
    // from this resolved map.
    val routeParams = remember(params) { routeSource(params) }
    val routeInitialTab = remember(routeParams) { initialTabIndex(routeParams) }
    val routeBookId = remember(routeParams) { asLong(routeParams["bookId"]) }
    // When the route gives no key, a fallback is built from book id and start tab, so two entries
    // with the same book and tab share saved state.
    val pageStateKey = remember(routeParams, routeInitialTab, routeBookId) {
        asText(routeParams["pageStateKey"]).ifBlank { "legacy_tips_${routeBookId}_$routeInitialTab" }
    }
    // Saved state is reused only when an entry exists for this key; its tab is clamped again so
    // that a stored index outside the list cannot crash the title lookup.
    val restoredState = remember(pageStateKey) { TipsPageNavigationStateStore.get(pageStateKey) }
    val initialTab = if (restoredState != null) {
        restoredState.currentTab.coerceIn(0, tipsTabs.lastIndex)
    } else {
        routeInitialTab
    }
    val pagerState = rememberPagerState(
        initialPage = initialTab,
        pageCount = { tipsTabs.size },
    )
    // This state and the others keyed on pageStateKey start over when the key changes.
    val currentTab = remember(pageStateKey) { mutableStateOf(initialTab) }
    // Saved filters are reused only if there is one per tab; otherwise every tab gets its
    // defaults.
    val tabFilters = remember(pageStateKey) {
        mutableStateOf(
            restoredState?.tabFilters?.takeIf { it.size == tipsTabs.size } ?: createTipsTabFilterStates()
        )
    }
    // Kept outside remember so the load effect below can tell whether counts still need fetching.
    val restoredTabCounts = restoredState?.tabCounts?.takeIf { it.size == tipsTabs.size }
    val tabCounts = remember(pageStateKey) { mutableStateOf(restoredTabCounts ?: List(tipsTabs.size) { 0 }) }
    // Unlike the keyed states, this one is not reset when pageStateKey changes.
    val reloadSignals = remember { mutableStateOf(List(tipsTabs.size) { 0L }) }
    val filterResetSignals = remember(pageStateKey) { mutableStateOf(List(tipsTabs.size) { 0L }) }
    val bookRole = remember { mutableStateOf("") }
    val managerRole = remember { mutableStateOf(false) }
    val ownerPhone = remember { mutableStateOf("") }
    val tabScrollState = rememberScrollState()
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Worked out again on each recomposition, so with no route book id a change of the service's
    // current book restarts the effect below.
    val bookId = resolveBookId(routeBookId)

    // The snapshot is written before any load, so the store already holds an entry for this key
    // while counts are still loading.
    LaunchedEffect(pageStateKey, bookId) {
        persistNavigationState(
            pageStateKey = pageStateKey,
            currentTab = currentTab,
            tabFilters = tabFilters,
            tabCounts = tabCounts,
        )
        loadBookInfo(
            routeBookId = routeBookId,
            bookRole = bookRole,
            managerRole = managerRole,
            ownerPhone = ownerPhone,
        )
        // Counts restored from the saved page state are reused as they are
        if (restoredTabCounts == null) {
            loadAllTabCounts(
                routeBookId = routeBookId,
                tabCounts = tabCounts,
                currentTab = currentTab,
                tabFilters = tabFilters,
                pageStateKey = pageStateKey,
            )
        }
    }

    // Snaps the pager back to the selected tab only while no scroll is running, so the animated
    // scroll started by onTabClick is not cut short.
    LaunchedEffect(currentTab.value, pagerState.currentPage, pagerState.isScrollInProgress) {
        if (!pagerState.isScrollInProgress) {
            val page = currentTab.value.coerceIn(0, tipsTabs.lastIndex)
            if (pagerState.currentPage != page) {
                pagerState.scrollToPage(page)
            }
        }
    }

    // Keep the selected tab centered in the scrollable tab row
    LaunchedEffect(currentTab.value, tabScrollState.maxValue) {
        // A row that fits the screen has nothing to scroll, so no offset is computed.
        if (tabScrollState.maxValue <= 0) return@LaunchedEffect
        val activeIndex = currentTab.value.coerceIn(0, tipsTabs.lastIndex)
        // The 10dp start is the row's start padding; each earlier tab adds the same width TipsTab
        // uses, so the sum is the active tab's left edge.
        var itemOffsetPx = with(density) { 10.dp.roundToPx() }
        repeat(activeIndex) {
            itemOffsetPx += with(density) { tabWidthDp(tipsTabs[it]).dp.roundToPx() }
        }
        val activeItemWidthPx = with(density) { tabWidthDp(tipsTabs[activeIndex]).dp.roundToPx() }
        val viewportWidthPx = with(density) { configuration.screenWidthDp.dp.roundToPx() }
        // Moves the active tab's left edge to half the leftover screen width. Example at density 1
        // with a 360dp screen, three earlier tabs of 76dp and an active tab of 85dp: offset
        // 10+228=238, target 238-(360-85)/2=238-137=101, then clamped to the scroll range.
        val centeredTarget = (itemOffsetPx - ((viewportWidthPx - activeItemWidthPx) / 2)).coerceIn(0, tabScrollState.maxValue)
        tabScrollState.animateScrollTo(centeredTarget)
    }

    val currentTitle = tipsTabs[currentTab.value].title
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Back clears both the saved page state and the panel sessions for this key, so the
            // next visit starts from the route values again.
            NavBar(
                title = currentTitle,
                onBackClick = {
                    TipsPageNavigationStateStore.remove(pageStateKey)
                    clearTipsCarsPanelSession(pageStateKey)
                    onBack()
                },
                rightButton = {
                    Box(
                        modifier = Modifier
                            .height(44.dp)
                            .pressEffectClickable(
                                PressPosition.Right,
                                setOf(PressSide.Left),
                                15.dp,
                                onClick = {
                                    if (canOpenTipSetting(bookRole = bookRole, managerRole = managerRole)) {
                                        // The flag is the only parameter passed to the settings
                                        // route.
                                        onNavigate(ROUTE_TIP_SETTING, mapOf("hideBtn" to true))
                                    } else {
                                        Uni.showModal(
                                            title = "提示",
                                            content = "您暂无权限设置提醒，请联系当前账本管理员设置",
                                            showCancel = true,
                                            confirmText = "去联系",
                                            cancelText = "取消",
                                            success = { result: UniShowModalResult ->
                                                if (result.confirm) {
                                                    // Phone is empty when the book could not be loaded
                                                    // or has no owner phone.
                                                    if (ownerPhone.value.isBlank()) {
                                                        Uni.showToast("未获取到管理员电话")
                                                    } else {
                                                        Uni.makePhoneCall(
                                                            phoneNumber = ownerPhone.value,
                                                            onFail = { _: UniError ->
                                                                Uni.showFailToast("拨打失败")
                                                            },
                                                        )
                                                    }
                                                }
                                            },
                                        )
                                    }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "设置提醒",
                            color = colorResource(R.color.color_333333),
                            fontSize = displayService.getFontSize(16f).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                },
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .horizontalScroll(tabScrollState)
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(start = 10.dp, end = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count shown is 0 for any tab whose index lies outside the counts list.
                tipsTabs.forEach { item ->
                    TipsTab(
                        item = item,
                        count = tabCounts.value.getOrElse(item.index) { 0 },
                        selected = currentTab.value == item.index,
                        onClick = {
                            onTabClick(
                                scope = scope,
                                currentTab = currentTab,
                                tabFilters = tabFilters,
                                filterResetSignals = filterResetSignals,
                                pageStateKey = pageStateKey,
                                tabCounts = tabCounts,
                                pagerState = pagerState,
                                index = item.index,
                            )
                        },
                    )
                }
            }
            // All pages stay composed, so every panel keeps its state off screen; swiping is off,
            // so only tab clicks and the sync effect change the page.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                beyondViewportPageCount = tipsTabs.size,
                userScrollEnabled = false,
            ) { page ->
                val item = tipsTabs.getOrNull(page) ?: return@HorizontalPager
                // Read on each recomposition, so a panel gets new status arguments as soon as its
                // tab's filter changes.
                val filter = tabFilter(
                    currentTab = currentTab,
                    tabFilters = tabFilters,
                    index = item.index,
                )
                // Ties each panel's composition to its tab's index and type.
                key(item.index, item.type) {
                    // For each tab the visible status goes in the first status slot and the hidden
                    // one in the second; loadAllTabCounts builds its requests in the same order.
                    TipsCarsPanel(
                        item.type,
                        "tips_tab_${item.index}_${item.type}",
                        pageStateKey,
                        bookId,
                        if (item.index >= 4) filter.status2 else filter.status,
                        if (item.index >= 4) filter.status else filter.status2,
                        showStatusFilter = true,
                        active = currentTab.value == item.index,
                        refreshKey = reloadSignals.value.getOrElse(item.index) { 0L },
                        filtersResetKey = filterResetSignals.value.getOrElse(item.index) { 0L },
                        onStatusClick = {
                            openStatusPicker(
                                controller = labelPickerController,
                                currentTab = currentTab,
                                tabFilters = tabFilters,
                                scope = scope,
                                pageStateKey = pageStateKey,
                                tabCounts = tabCounts,
                                reloadSignals = reloadSignals,
                                index = item.index,
                            )
                        },
                        onTipsDataChange = { payload: TipsCarsPanelTipsDataChangePayload ->
                            onTipsDataChange(
                                tabCounts = tabCounts,
                                pageStateKey = pageStateKey,
                                currentTab = currentTab,
                                tabFilters = tabFilters,
                                index = item.index,
                                payload = payload,
                            )
                        },
                        onNavigate = onNavigate,
                    )
                }
            }
        }
        // Placed last in the Box so the picker is drawn over the page.
        LabelPicker(labelPickerController)
    }
}

/**
 * Forwards to the page with the default Modifier, since it takes none.
 */
@Composable
fun CashbookTipsPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _: String, _: Map<String, Any?> -> },
) {
    CashbookTipsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Width comes from tabWidthDp, the same as in the centering sum above, so the scroll target
 * matches the tab's real position.
 */
@Composable
private fun TipsTab(
    item: TipsTabItem,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val activeColor = colorResource(R.color.color_C40000)
    val inactiveColor = colorResource(R.color.color_333333)
    val countFontSize = displayService.getFontSize(18f)
    val labelFontSize = displayService.getFontSize(12f)
    Column(
        modifier = Modifier
            .width(tabWidthDp(item).dp)
            .height(58.dp)
            .pressEffectClickable(onClick = onClick)
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "${count}辆",
            color = if (selected) activeColor else inactiveColor,
            fontSize = countFontSize.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            lineHeight = (countFontSize + 2f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = item.label,
            modifier = Modifier.padding(top = 2.dp),
            color = if (selected) activeColor else inactiveColor,
            fontSize = labelFontSize.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = (labelFontSize + 2f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The underline keeps its size when not selected and only turns transparent, so tabs do
        // not shift in height when the selection moves.
        Box(
            modifier = Modifier
                .padding(top = 5.dp)
                .width(48.dp)
                .height(4.dp)
                .background(
                    color = if (selected) activeColor else Color.Transparent,
                    shape = RoundedCornerShape(2.dp),
                ),
        )
    }
}

/**
 * Tabs 1 to 3 add the near-due and the overdue counts. Indexes outside 0 to 5 give 0; callers
 * clamp negatives to 0.
 */
private fun tabCount(data: TipsInfo, index: Int): Int {
    return when (index) {
        0 -> data.salePeriod
        1 -> data.annualInspection + data.annualInspectionOut
        2 -> data.compulsoryInsurance + data.compulsoryInsuranceOut
        3 -> data.commercialInsurance + data.commercialInsuranceOut
        4 -> data.procedureMat
        5 -> data.alarm
        else -> 0
    }
}

/**
 * Twelve dp per character plus 16, kept within 68 to 85: a 4-character label gives 64 and is
 * raised to 68, 5 characters give 76, 6 characters give 88 and are cut to 85.
 */
private fun tabWidthDp(item: TipsTabItem): Int {
    val characterWidth = item.label.length * 12 + 16
    return characterWidth.coerceIn(68, 85)
}

// Tabs from index 4 on show status2 in the status picker
private fun defaultTipsTabFilterState(tabIndex: Int): TipsTabFilterState {
    // Both branches leave the visible status at 全部 and the hidden one at 库存; only which field
    // holds which differs.
    return if (tabIndex >= 4) TipsTabFilterState("库存", "全部") else TipsTabFilterState("全部", "库存")
}

private fun createTipsTabFilterStates(): List<TipsTabFilterState> {
    return List(tipsTabs.size) { defaultTipsTabFilterState(it) }
}

/**
 * A known type wins over an index. Example: type nj gives 1; an empty type with index "7" gives 7,
 * clamped to 5; with neither, tab 0.
 */
private fun initialTabIndex(params: Map<String, Any?>): Int {
    val requestedType = asText(params["type"])
    val typeIndex = toTipsTabIndex(requestedType)
    val requestedIndex = typeIndex ?: asInt(params["index"], 0)
    return requestedIndex.coerceIn(0, tipsTabs.lastIndex)
}

/**
 * Input is trimmed first; any unknown value gives null so the caller falls back to the index
 * parameter.
 */
private fun toTipsTabIndex(type: String): Int? {
    return when (type.trim()) {
        "sm", "salePeriod", "售卖周期" -> 0
        "nj", "annual", "annualInspection", "年检" -> 1
        "jq", "compulsory", "compulsoryInsurance", "交强险" -> 2
        "sy", "commercial", "commercialInsurance", "商业险" -> 3
        "sx", "procedure", "procedureMat", "手续材料" -> 4
        "sale" -> 0
        "remind", "setting", "alarm", "提醒事项", "设置提醒" -> 5
        else -> null
    }
}

/**
 * The first of params, param or data that converts to a map is used; if none does, the top-level
 * map is used as it is.
 */
private fun routeSource(params: Map<String, Any?>): Map<String, Any?> {
    return asMap(params["params"]) ?: asMap(params["param"]) ?: asMap(params["data"]) ?: params
}

/**
 * Numbers are truncated toward zero (2.9 gives 2); strings that do not parse, null and other types
 * give the default; booleans give 1 or 0.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Null and any type other than string, number or boolean give the default, so a missing key yields
 * an empty string.
 */
private fun asText(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * A map of any key type is taken as is; a string is parsed as a JSON object, and text that does
 * not parse gives null rather than throwing.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> toMap(value)
        is String -> {
            runCatching { toMap(JSONObject(value)) }.getOrNull()
        }
        else -> null
    }
}

/**
 * Nested objects are converted recursively and JSON null becomes Kotlin null; arrays and other
 * values are kept as JSONObject returns them.
 */
private fun toMap(json: JSONObject): Map<String, Any?> {
    val values = mutableMapOf<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = json.opt(key)
        values[key] = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> toMap(value)
            else -> value
        }
    }
    return values
}

/**
 * Zero or a negative id means none was given, so the service's current book is used.
 */
private fun resolveBookId(bookId: Long): Long {
    return if (bookId > 0) bookId else bookManagerService.currentBookId
}

/**
 * Stores the present values of all three states as one snapshot; every change to tab, filters or
 * counts calls this afterwards.
 */
private fun persistNavigationState(
    pageStateKey: String,
    currentTab: MutableState<Int>,
    tabFilters: MutableState<List<TipsTabFilterState>>,
    tabCounts: MutableState<List<Int>>,
) {
    TipsPageNavigationStateStore.put(pageStateKey, currentTab.value, tabFilters.value, tabCounts.value)
}

/**
 * Leaves the role and phone states at their defaults when no book id is known or the service
 * returns no book.
 */
private fun loadBookInfo(
    routeBookId: Long,
    bookRole: MutableState<String>,
    managerRole: MutableState<Boolean>,
    ownerPhone: MutableState<String>,
) {
    val targetBookId = resolveBookId(routeBookId)
    if (targetBookId <= 0L) return
    bookService.getBook(targetBookId)?.let { book ->
        bookRole.value = book.bookRole
        managerRole.value = book.managerRole
        ownerPhone.value = book.owner?.phone ?: ""
    }
}

/**
 * Filters are read twice: once to build the requests and again after all results are in, so a
 * result is only used if its filter did not change meanwhile.
 */
private suspend fun loadAllTabCounts(
    routeBookId: Long,
    tabCounts: MutableState<List<Int>>,
    currentTab: MutableState<Int>,
    tabFilters: MutableState<List<TipsTabFilterState>>,
    pageStateKey: String,
) {
    val currentBookId = resolveBookId(routeBookId)
    // With no book to ask about, every count shows zero.
    if (currentBookId <= 0L) {
        tabCounts.value = List(tipsTabs.size) { 0 }
        return
    }
    // One request per tab, with its visible status first as in the panel call, so each result can
    // be matched to its filter later.
    val requests = tipsTabs.map { item ->
        val filter = tabFilter(
            currentTab = currentTab,
            tabFilters = tabFilters,
            index = item.index,
        )
        TipsTabCountRequest(
            item.index,
            item.type,
            if (item.index >= 4) filter.status2 else filter.status,
            if (item.index >= 4) filter.status else filter.status2,
        )
    }
    // All six fetches run at once on the IO dispatcher, and the wait ends when every one has
    // finished.
    val results = withContext(Dispatchers.IO) {
        requests.map { request ->
            async {
                fetchTipsInfo(currentBookId, request)
            }
        }.awaitAll()
    }
    // The current book changed while loading
    if (resolveBookId(routeBookId) != currentBookId) {
        return
    }
    // Starts from the present counts, so a tab whose result is skipped keeps its earlier value.
    val nextCounts = tabCounts.value.toMutableList()
    requests.forEachIndexed { index, request ->
        val filter = tabFilter(
            currentTab = currentTab,
            tabFilters = tabFilters,
            index = request.index,
        )
        val status = if (request.index >= 4) filter.status2 else filter.status
        val status2 = if (request.index >= 4) filter.status else filter.status2
        // Skip counts whose filters changed while loading
        if (status == request.status && status2 == request.status2) {
            nextCounts[request.index] = tabCount(results[index], request.index).coerceAtLeast(0)
        }
    }
    tabCounts.value = nextCounts
    persistNavigationState(
        pageStateKey = pageStateKey,
        currentTab = currentTab,
        tabFilters = tabFilters,
        tabCounts = tabCounts,
    )
}

/**
 * Replaces only the reporting tab's count with its value from the panel's data, then saves; an
 * index outside the tab list changes nothing.
 */
private fun onTipsDataChange(
    tabCounts: MutableState<List<Int>>,
    pageStateKey: String,
    currentTab: MutableState<Int>,
    tabFilters: MutableState<List<TipsTabFilterState>>,
    index: Int,
    payload: TipsCarsPanelTipsDataChangePayload,
) {
    if (index !in tipsTabs.indices) return
    tabCounts.value = tabCounts.value.mapIndexed { currentIndex, count ->
        if (currentIndex == index) tabCount(payload.data, index).coerceAtLeast(0) else count
    }
    persistNavigationState(
        pageStateKey = pageStateKey,
        currentTab = currentTab,
        tabFilters = tabFilters,
        tabCounts = tabCounts,
    )
}

/**
 * Selecting the tab first and then scrolling lets the header and title update at once while the
 * pager animates.
 */
private fun onTabClick(
    scope: CoroutineScope,
    currentTab: MutableState<Int>,
    tabFilters: MutableState<List<TipsTabFilterState>>,
    filterResetSignals: MutableState<List<Long>>,
    pageStateKey: String,
    tabCounts: MutableState<List<Int>>,
    pagerState: PagerState,
    index: Int,
) {
    val nextIndex = index.coerceIn(0, tipsTabs.lastIndex)
    val previousIndex = currentTab.value
    // Leaving a tab resets its filter and tells its panel to reset; clicking the selected tab
    // again keeps its filter.
    if (previousIndex != nextIndex) {
        resetTabState(tabFilters, filterResetSignals, previousIndex)
    }
    currentTab.value = nextIndex
    persistNavigationState(
        pageStateKey = pageStateKey,
        currentTab = currentTab,
        tabFilters = tabFilters,
        tabCounts = tabCounts,
    )
    // The animated scroll runs in the page's scope, and the sync effect waits until it is done.
    scope.launch {
        if (pagerState.currentPage != nextIndex) {
            pagerState.animateScrollToPage(nextIndex)
        }
    }
}

/**
 * Puts the tab's filter back to its defaults and signals the panel to clear its own filters; an
 * index outside the tab list is ignored.
 */
private fun resetTabState(
    tabFilters: MutableState<List<TipsTabFilterState>>,
    filterResetSignals: MutableState<List<Long>>,
    index: Int,
) {
    if (index !in tipsTabs.indices) return
    tabFilters.value = tabFilters.value.mapIndexed { currentIndex, filter ->
        if (currentIndex == index) defaultTipsTabFilterState(index) else filter
    }
    resetPanelFilters(filterResetSignals, index)
}

/**
 * Only the change of the counter matters to the panel, so adding one is enough to trigger a reset.
 */
private fun resetPanelFilters(
    filterResetSignals: MutableState<List<Long>>,
    index: Int,
) {
    if (index !in tipsTabs.indices) return
    filterResetSignals.value = filterResetSignals.value.mapIndexed { currentIndex, signal ->
        if (currentIndex == index) signal + 1 else signal
    }
}

/**
 * Out-of-range indexes are clamped, so a bad index reloads the first or last tab instead of none.
 */
private fun refreshPanel(
    currentTab: MutableState<Int>,
    reloadSignals: MutableState<List<Long>>,
    index: Int = currentTab.value,
) {
    val targetIndex = index.coerceIn(0, tipsTabs.lastIndex)
    reloadSignals.value = reloadSignals.value.mapIndexed { currentIndex, signal ->
        if (currentIndex == targetIndex) signal + 1 else signal
    }
}

/**
 * Sets both statuses from the one picked: for index 4 and above, status2 takes the choice; below
 * 4, status does.
 */
private fun onStatusChange(
    scope: CoroutineScope,
    currentTab: MutableState<Int>,
    tabFilters: MutableState<List<TipsTabFilterState>>,
    pageStateKey: String,
    tabCounts: MutableState<List<Int>>,
    reloadSignals: MutableState<List<Long>>,
    index: Int = currentTab.value,
    status: String,
) {
    val targetIndex = index.coerceIn(0, tipsTabs.lastIndex)
    val currentFilter = tabFilter(
        currentTab = currentTab,
        tabFilters = tabFilters,
        index = targetIndex,
    )
    // An unknown value or the status already shown is ignored, so there is no save and no reload.
    if (status !in tipsStatusOptions || visibleStatus(currentFilter, targetIndex) == status) return
    // Worked examples: tab 5 picking 已售 gives 已售/已售; picking 全部 gives 库存/全部. Tab 2 picking 库存
    // gives status 库存 and status2 全部; picking 全部 gives 全部/库存, the defaults.
    val nextFilter = if (targetIndex >= 4) {
        currentFilter.copy(
            status = if (status == "已售") "已售" else "库存",
            status2 = status,
        )
    } else {
        currentFilter.copy(
            status = status,
            status2 = when (status) {
                "已售" -> "已售"
                "全部" -> "库存"
                else -> "全部"
            },
        )
    }
    tabFilters.value = tabFilters.value.mapIndexed { currentIndex, filter ->
        if (currentIndex == targetIndex) nextFilter else filter
    }
    persistNavigationState(
        pageStateKey = pageStateKey,
        currentTab = currentTab,
        tabFilters = tabFilters,
        tabCounts = tabCounts,
    )
    // The new filter is already saved in the filters state before the panel is told to reload.
    scope.launch {
        refreshPanel(currentTab, reloadSignals, targetIndex)
    }
}

/**
 * The picker starts on the tab's visible status; if that is not one of the options, indexOf gives
 * -1 and the first row is used.
 */
private fun openStatusPicker(
    controller: LabelPickerController,
    currentTab: MutableState<Int>,
    tabFilters: MutableState<List<TipsTabFilterState>>,
    scope: CoroutineScope,
    pageStateKey: String,
    tabCounts: MutableState<List<Int>>,
    reloadSignals: MutableState<List<Long>>,
    index: Int = currentTab.value,
) {
    val targetIndex = index.coerceIn(0, tipsTabs.lastIndex)
    val selectedStatus = visibleStatus(
        filter = tabFilter(
            currentTab = currentTab,
            tabFilters = tabFilters,
            index = targetIndex,
        ),
        index = targetIndex,
    )
    // Clamped at zero so the picker never starts on an invalid row.
    val initIndex = tipsStatusOptions.indexOf(selectedStatus).coerceAtLeast(0)
    controller.open(
        LabelPickerOptions(
            data = tipsStatusOptions.map { PickerItem(it, it) },
            value = listOf(initIndex),
            onConfirm = { result: PickerResult ->
                val value = result.value.firstOrNull().orEmpty().ifBlank { result.label }
                onStatusChange(
                    scope = scope,
                    currentTab = currentTab,
                    tabFilters = tabFilters,
                    pageStateKey = pageStateKey,
                    tabCounts = tabCounts,
                    reloadSignals = reloadSignals,
                    index = targetIndex,
                    status = value,
                )
            },
        ),
    )
}

/**
 * Falls back to the tab's defaults if the list is shorter than the tab index.
 */
private fun tabFilter(
    currentTab: MutableState<Int>,
    tabFilters: MutableState<List<TipsTabFilterState>>,
    index: Int = currentTab.value,
): TipsTabFilterState {
    val itemIndex = index.coerceIn(0, tipsTabs.lastIndex)
    return tabFilters.value.getOrElse(itemIndex) {
        defaultTipsTabFilterState(itemIndex)
    }
}

/**
 * Status shown in the picker and compared in onStatusChange: status2 for index 4 and above, status
 * below that.
 */
private fun visibleStatus(
    filter: TipsTabFilterState,
    index: Int,
): String {
    return if (index >= 4) filter.status2 else filter.status
}

/**
 * Either of the two role names or the manager flag is enough to open the settings.
 */
private fun canOpenTipSetting(
    bookRole: MutableState<String>,
    managerRole: MutableState<Boolean>,
): Boolean {
    return bookRole.value == "管理员" || bookRole.value == "合伙人" || managerRole.value
}

/**
 * Route opened by the settings button when the user has permission.
 */
private const val ROUTE_TIP_SETTING = "pages/book/manage/permission/tip/tip"
