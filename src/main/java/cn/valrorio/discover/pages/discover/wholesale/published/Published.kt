/*
 * Shows the current user's published wholesale cars as a paged list, with a location button, a
 * search bar, filter selectors and removable chips for the active filters.
 * WholesalePublishedScreen keeps all state in Compose state holders. Each user action, or each
 * result event from a child page, builds a new PublishedParam and calls reload. loadData runs the
 * request through requestPublishedCars, turns the car maps into rows and then sets the paging
 * flags; a reload asked for while a request is running is queued and runs afterwards. Before any
 * child page opens, navigateChild writes a snapshot of filters, rows and scroll positions to
 * PageReturnStateStore under a per-user key. The screen restores that snapshot when it is composed
 * again, and exitPage removes it when the user backs out.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.discover.R
import cn.valrorio.discover.services.wholesaleService
import kotlinx.coroutines.launch
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.discover.services.asLong
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getSystemService
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.getWholesaleService
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import cn.valrorio.discover.pages.discover.wholesale.published.components.item.WholesaleItem
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.getValue
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asString
import org.json.JSONObject

/**
 * Routes handed to onNavigate when child pages open; results from those pages come back on the
 * EventUtil event names passed along in the arguments.
 */
private const val BRAND_ROUTE = "pages/common/carsystem/carsystem"
private const val DETAILS_ROUTE = "pages/discover/wholesale/wholesale_info/wholesale_info"
private const val ENVIRONMENTAL_STANDARD_EVENT_KEY = "published.environmentalStandard"
private const val FILTER_ROUTE = "pages/book/common/filter/filter"
private const val ID_CARD_ROUTE = "pages/payment/idcard/idcard"
private const val LOCATION_ROUTE = "pages/common/location/location"
/**
 * Rows asked for per page. When the response has no isLastPage flag, a short page marks the end:
 * with 20 requested, 7 rows returned means last page and 20 rows means more may follow.
 */
private const val PAGE_SIZE = 20
private const val PUBLISH_ROUTE = "pages/discover/wholesale/publish/books/books"
private const val SEARCH_SELECTOR_ROUTE = "pages/book/common/search_selector/search_selector"
/**
 * Any post of this event reloads the list from page 1 with the current filters; this screen only
 * listens to it.
 */
private const val WHOLESALE_INFO_UPDATED_EVENT = "wholesale.info.updated"

// Keys taken over from a filter page result.
private val FILTER_RESULT_KEYS = setOf(
    "location", "brand", "brands", "cartype", "priceRate", "gearbox", "outColor", "innerColor",
    "carAge", "environmentalStandard", "vehicleMileage", "driveMode", "zuowei", "displacement", "fuel",
)

/**
 * Used by loadData to record request failures.
 */
private val logger = Logger("WholesalePublished")

/**
 * Entry composable; the aliases below forward here with the same three arguments, and this one
 * hands them straight to the private screen.
 */
@Composable
fun DiscoverWholesalePublishedPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    WholesalePublishedScreen(params, onBack, onNavigate)
}

/**
 * Alias with the same signature and defaults; delegates unchanged.
 */
@Composable
fun DiscoverWholesalePublishedPublishedPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverWholesalePublishedPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Alias with the same signature and defaults; delegates unchanged.
 */
@Composable
fun WholesalePublishedPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverWholesalePublishedPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Alias with the same signature and defaults; delegates unchanged.
 */
@Composable
fun PublishedPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverWholesalePublishedPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Alias with the same signature and defaults; delegates unchanged.
 */
@Composable
fun Published(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverWholesalePublishedPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

// Lists the current user's published wholesale cars with filters, pull-to-refresh and
// paging; list, filter and scroll state are restored when returning from a sub page.
@Composable
private fun WholesalePublishedScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Launches loads and scrolls; it is also handed to loadData so that a queued reload can be
    // started from inside its finally block.
    val scope = rememberCoroutineScope()
    // Includes the runtime user id, so snapshots saved for different users are stored under
    // different keys and one user's list is not restored for another.
    val returnStateKey = remember { "wholesale-published|${userService.getRuntimeUserId()}" }
    // Snapshot saved by navigateChild before a child page opened, or null when nothing was stored
    // under the key.
    val returnState = remember { PageReturnStateStore.take(returnStateKey) as PublishedReturnSnapshot? }
    // A restored param keeps its filters but takes the location currently held by
    // wholesaleService, which the location handler may have changed. Keyed on params, so a new
    // params map rebuilds this state.
    val param = remember(params) { mutableStateOf(returnState?.param?.copy(location = wholesaleService.getLocation()) ?: defaultPublishedParam()) }
    val condition = remember { mutableStateOf(returnState?.condition ?: PublishedCondition()) }
    // Restored rows appear at once, so returning from a child page does not flash the empty or
    // loading view.
    val list = remember { mutableStateOf(returnState?.list ?: emptyList<PublishedCarRow>()) }
    val isRefreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    // Holds the param of a reload asked for while a request was running; loadData clears it and
    // runs that reload once the running request ends.
    val pendingReloadParam = remember { mutableStateOf<PublishedParam?>(null) }
    val isLastPage = remember { mutableStateOf(returnState?.isLastPage ?: false) }
    val isShowGoTop = remember { mutableStateOf(false) }
    // Total item count at which load-more last fired. It blocks repeat triggers at the same list
    // end and is reset to -1 by reload and refresh.
    val lastReachEndIndex = remember { mutableIntStateOf(-1) }
    val returnResultHandled = remember { mutableStateOf(false) }
    // Text typed into the search bar; it becomes part of param only when submitted.
    val searchText = remember(param.value.search) { mutableStateOf(param.value.search) }
    // Chips for the active filters, rebuilt only when the committed param changes, not while
    // search text is typed.
    val selectedItems = remember(param.value) {
        selectedItems(param.value)
    }
    // Restores the list to the row and pixel offset it had when the snapshot was taken.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = returnState?.listIndex ?: 0, initialFirstVisibleItemScrollOffset = returnState?.listOffset ?: 0)
    // Restores the horizontal scroll of the chip row.
    val selectedScrollState = rememberScrollState(returnState?.selectedScroll ?: 0)
    val density = LocalDensity.current
    // Bottom navigation-bar inset in dp. bottomPadding falls back to 20.dp when the inset is zero,
    // and both the list padding and the go-top button are placed from it.
    val navBottom = density.run { WindowInsets.navigationBars.getBottom(this).toDp() }
    val bottomPadding = when {
        navBottom > 0.dp -> navBottom
        else -> 20.dp
    }

    // Sets param before the request, so chips and buttons show the new filters at once. The list
    // goes back to the top only when it has rows. If a request is already running, loadData queues
    // this param instead of sending it.
    fun reload(nextParam: PublishedParam) {
        param.value = nextParam
        scope.launch {
            if (list.value.isNotEmpty()) listState.scrollToItem(0)
            loadData(param, loadingMore, isLoading, isRefreshing, isLastPage, pendingReloadParam, lastReachEndIndex, list, condition, scope, listState, "reload", nextParam)
        }
    }

    // Runs "load" (next page) or "refresh" (page 1) with the current param; loadData itself
    // ignores the call while another request is running.
    fun load(mode: String) {
        scope.launch {
            loadData(param, loadingMore, isLoading, isRefreshing, isLastPage, pendingReloadParam, lastReachEndIndex, list, condition, scope, listState, mode, param.value)
        }
    }

    // Hides the keyboard, then calls the top-level overload, which saves the snapshot before
    // onNavigate opens the route.
    fun navigateChild(route: String, args: Map<String, Any?>) {
        Uni.hideKeyboard()
        navigateChild(onNavigate, returnStateKey, listState, selectedScrollState, param, condition, list, isLastPage, route, args)
    }

    // Builds the next param from a filter page result, putting the default back in place of blank
    // values; search text is kept. For example, a gearbox of "不限" is normalized to "全部".
    fun applyFilter(result: PublishedFilterResult) {
        // Location falls back from the filter result to the current location, then to "全国".
        val location = result.location.ifBlank { param.value.location.ifBlank { "全国" } }
        val nextParam = param.value.copy(
            location = location,
            brand = result.brand,
            cartype = result.cartype,
            priceRate = result.priceRate.ifBlank { "不限" },
            gearbox = result.gearbox.normalizeDefault("全部", "全部", "不限"),
            outColor = result.outColor,
            innerColor = result.innerColor,
            carAge = result.carAge.ifBlank { "全部" },
            displacement = result.displacement.ifBlank { "不限" },
            fuel = result.fuel,
            environmentalStandard = result.environmentalStandard,
            vehicleMileage = result.vehicleMileage.ifBlank { "不限" },
            driveMode = result.driveMode,
            zuowei = result.zuowei,
            pageIndex = 1,
        )
        // Structural equality on the whole param. Since pageIndex is forced to 1, an unchanged
        // filter set still reloads once more than one page has been loaded, because the current
        // pageIndex is then above 1.
        if (nextParam == param.value) return
        // A changed location is written back with the same text as both province and city, so the
        // next defaultPublishedParam or restore picks it up.
        if (location != param.value.location) {
            wholesaleService.setLocation(mapOf("province" to location, "city" to location))
        }
        reload(nextParam)
    }

    // Sends the server-provided options, the current param in request-map form and an optional
    // section name to focus on; the result arrives on "published.filter" and goes through
    // applyFilter.
    fun openFilter(focus: String = "") {
        navigateChild(FILTER_ROUTE, mapOf("event" to "published.filter", "type" to "全国批发", "condition" to condition.value.toRequestMap(), "param" to param.value.toFilterParamMap(), "focus" to focus))
    }

    // Uses the lightweight selector when the server sent emission-standard options; only the first
    // selected standard is shown as the current value, with "不限" when none is set.
    fun openEnvironmentalStandard() {
        val options = condition.value.environmentalStandard
        // Without options for the selector, open the full filter on the emission standard.
        if (options.isEmpty()) {
            openFilter("排放标准")
            return
        }
        // Shows the first chosen standard as the current value, or "不限" when none is set.
        val selected = param.value.environmentalStandard.firstOrNull().orEmpty().ifBlank { "不限" }
        navigateChild(SEARCH_SELECTOR_ROUTE, mapOf("title" to "选择排放标准", "list" to options, "value" to selected, "event" to ENVIRONMENTAL_STANDARD_EVENT_KEY))
    }

    // Trims the keyword and always reloads from page 1, even when the text has not changed.
    fun submitSearch(keyword: String) {
        Uni.hideKeyboard()
        reload(param.value.copy(search = keyword.trim(), pageIndex = 1))
    }

    // Passes both the row id and the raw car map to the detail page, with flags marking it as
    // opened from this list.
    fun openCar(row: PublishedCarRow) {
        navigateChild(DETAILS_ROUTE, mapOf("id" to row.id, "car" to row.raw, "from" to "全国批发", "published" to "published", "sendCar" to false))
    }

    // Registered once for the life of the screen. The handlers read param.value when called, so
    // they always act on the current filters rather than those of the first composition. After
    // subscribing, any sticky value stored for each event is consumed and handled like a live
    // event. The five subscriptions go to publishedDisposeEffect, which supplies the effect's
    // result.
    DisposableEffect(Unit) {
        // Location is the city, falling back to the province, then to "全国". For example, province
        // "浙江" with no city gives "浙江". The list reloads only when this differs from the current
        // location.
        val onLocation = { value: Any? ->
            val payload = asMap(value)
            val location = payload?.get("city").routeText(payload?.get("province").routeText()).ifBlank { "全国" }
            if (location != param.value.location) {
                // Province falls back to the chosen location text when the payload has none.
                wholesaleService.setLocation(mapOf("province" to payload?.get("province").routeText(location), "city" to location))
                reload(param.value.copy(location = location, pageIndex = 1))
            }
        }
        // Accepts one brand map; a payload with no recognizable brand or series field is ignored
        // instead of clearing the brand filter.
        val onBrand = { value: Any? ->
            val brands = listOfNotNull(asMap(value)).normalizeBrandList()
            if (brands.isNotEmpty()) reload(param.value.copy(brand = brands, pageIndex = 1))
        }
        // Raw filter payloads are parsed by toFilterResult, which tolerates several nesting
        // shapes.
        val onFilter = { value: Any? -> applyFilter(value.toFilterResult()) }
        // A blank value, "全部" or "不限" clears the emission filter; any other value becomes the only
        // selected standard. It reloads only if that changes the param.
        val onStandard = { value: Any? ->
            val standard = value.routeText()
            val nextParam = param.value.copy(
                environmentalStandard = if (standard.isBlank() || standard == "全部" || standard == "不限") emptyList() else listOf(standard),
                pageIndex = 1,
            )
            if (nextParam != param.value) reload(nextParam)
        }
        // An update to any car detail reloads page 1 so edits show in the list.
        val updateSub = EventUtil.on(WHOLESALE_INFO_UPDATED_EVENT) { reload(param.value.copy(pageIndex = 1)) }
        val locationSub = EventUtil.on("published.location", onLocation)
        val brandSub = EventUtil.on("published.brand", onBrand)
        val filterSub = EventUtil.on("published.filter", onFilter)
        val standardSub = EventUtil.on(ENVIRONMENTAL_STANDARD_EVENT_KEY, onStandard)
        // Sticky values are consumed in the same order as the subscriptions above, each possibly
        // starting its own reload; loadData queues those that overlap.
        EventUtil.consumeSticky("published.location")?.let(onLocation)
        EventUtil.consumeSticky("published.brand")?.let(onBrand)
        EventUtil.consumeSticky("published.filter")?.let(onFilter)
        EventUtil.consumeSticky(ENVIRONMENTAL_STANDARD_EVENT_KEY)?.let(onStandard)
        publishedDisposeEffect(updateSub, locationSub, brandSub, filterSub, standardSub)
    }

    // Initial page-1 load when there is no snapshot or returnResultHandled is false; it runs once
    // per entry into composition.
    LaunchedEffect(Unit) {
        if (returnState == null || returnResultHandled.value.not()) {
            loadData(
                param, loadingMore, isLoading, isRefreshing, isLastPage, pendingReloadParam, lastReachEndIndex, list, condition, scope, listState, "reload",
                param.value
            )
        }
    }

    // The go-top button shows whenever the first visible row is not the first item.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }
            .collect { isShowGoTop.value = it > 0 }
    }

    // Keying on list size and the paging flags restarts the collector after each page or state
    // change. This lets the end position trigger the next page again once the list has grown.
    LaunchedEffect(listState, list.value.size, isLastPage.value, isLoading.value, loadingMore.value, isRefreshing.value) {
        // Emits the total item count, which counts the footer as an item, together with the index
        // of the last visible item.
        snapshotFlow {
            val total = listState.layoutInfo.totalItemsCount
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            total to lastVisible
        }.collect { (total, lastVisible) ->
            if (list.value.isNotEmpty() && lastVisible >= total - 4 && total != lastReachEndIndex.intValue &&
                isLastPage.value.not() && isLoading.value.not() && loadingMore.value.not() && isRefreshing.value.not()
            ) {
                // Records the total before loading. For example, with 20 rows and a footer the
                // total is 21, so reaching index 17 or beyond fires once; it fires again only
                // after the list grows or a reload resets the marker to -1.
                lastReachEndIndex.intValue = total
                load("load")
            }
        }
    }

    // Layout from top to bottom: nav bar, filter panel, then the list area filling the rest of the
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // Leaving through the back button drops the saved snapshot, so the next visit starts
        // fresh.
        NavBar(
            title = "我的发布",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            backIconColor = colorResource(R.color.color_333333),
            titleColor = colorResource(R.color.color_333333),
            onBackClick = { exitPage(returnStateKey, onBack) }
        )

        // The panel gets the typed search text in place of the committed one, so the bar shows
        // unsent input. Blurring an empty bar clears an active search. Clearing the chips also
        // clears the search but keeps the location.
        PublishedFilterPanel(
            param = param.value.copy(search = searchText.value),
            selectedList = selectedItems,
            selectedScrollState = selectedScrollState,
            onLocationClick = {
                val current = param.value.location.ifBlank { "全国" }
                navigateChild(LOCATION_ROUTE, mapOf("event" to "published.location", "location" to mapOf("province" to current, "city" to current)))
            },
            onBrandClick = {
                val brand = param.value.brand.firstOrNull()
                navigateChild(BRAND_ROUTE, mapOf("level" to 2, "event" to "published.brand", "carBrandId" to (brand?.carBrandId ?: ""), "carSeriesId" to (brand?.carSeriesId ?: "")))
            },
            onPriceClick = { openFilter("价格") },
            onEnvironmentalClick = { openEnvironmentalStandard() },
            onFilterClick = { openFilter() },
            onSearchChange = { keyword -> searchText.value = keyword },
            onSearchSubmit = { keyword -> submitSearch(keyword) },
            onSearchBlur = { keyword -> if (keyword.isBlank() && param.value.search.isNotBlank()) submitSearch(keyword) },
            onRemoveSelected = { type -> reload(param.value.removeSelected(type).copy(pageIndex = 1)) },
            onClearSelected = { reload(param.value.clearSelected().copy(search = "", pageIndex = 1)) }
        )

        // With no rows and no load running, only the empty picture shows. Otherwise the Refresher
        // and list are composed, even while still empty.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.TopStart
        ) {
            if (list.value.isEmpty() && isLoading.value.not()) {
                EmptyState()
            } else {
                Refresher(
                    refreshing = isRefreshing.value,
                    onRefresh = { load("refresh") },
                    modifier = androidx.compose.ui.Modifier.fillMaxSize()

                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = bottomPadding + 8.dp),
                    ) {
                        // Rows are keyed by id, or by a hash of the raw map when there is no id.
                        items(list.value, key = ::publishedItemKey) { row ->
                            WholesaleItem(item = row.raw, isPublished = true, modifier = Modifier.fillMaxWidth(), onClick = { openCar(row) })
                        }
                        // Key-less footer: a keyed one would keep the list scrolled past rows loading above it.
                        if (list.value.isNotEmpty()) {
                            // Footer only when rows exist; its text follows the loading and
                            // last-page flags.
                            item { PublishedLoadMoreFooter(loadingMore.value, isLastPage.value) }
                        }
                    }
                }
            }

            // The loading overlay shows only when there are no rows yet; during a reload with
            // rows, the old rows stay visible until they are replaced.
            if (isLoading.value && list.value.isEmpty()) {
                LoadingState()
            }

            // Go-top button placed above the bottom padding; tapping it scrolls to the first row
            // and hides itself without waiting for the scroll observer.
            if (isShowGoTop.value) {
                val painter = painterResource(R.drawable.totop)
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = bottomPadding + 90.dp)
                        .size(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .clickable {
                            scope.launch { listState.scrollToItem(0) }
                            isShowGoTop.value = false
                        }
                )
            }
        }
    }
}

/**
 * Thin accessors that read or write a state holder's value; saveReturnState reads through
 * readParamA, readCondition, readCarRows and readBoolD.
 */
private fun readParamA(state: MutableState<PublishedParam>): PublishedParam = state.value
private fun readCondition(state: MutableState<PublishedCondition>): PublishedCondition = state.value
private fun readCarRows(state: MutableState<List<PublishedCarRow>>): List<PublishedCarRow> = state.value
private fun readBoolA(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBoolB(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolB(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBoolC(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolC(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readParamB(state: MutableState<PublishedParam>): PublishedParam = state.value
private fun readBoolD(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolD(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBoolE(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolE(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readIntState(state: MutableIntState): Int = state.intValue
private fun readBoolF(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolF(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Writes one PublishedReturnSnapshot under the key, copying the row list with toList. The Boolean
 * the screen passes as searchCollapsedState is its isLastPage state and is stored as isLastPage.
 */
private fun saveReturnState(
    returnStateKey: String,
    listState: LazyListState,
    scrollState: ScrollState,
    pageParamState: MutableState<PublishedParam>,
    paramState: MutableState<PublishedCondition>,
    carRowsState: MutableState<List<PublishedCarRow>>,
    searchCollapsedState: MutableState<Boolean>
) {
    PageReturnStateStore.put(
        returnStateKey,
        PublishedReturnSnapshot(
            param = readParamA(pageParamState),
            condition = readCondition(paramState),
            list = readCarRows(carRowsState).toList(),
            isLastPage = readBoolD(searchCollapsedState),
            listIndex = listState.firstVisibleItemIndex,
            listOffset = listState.firstVisibleItemScrollOffset,
            selectedScroll = scrollState.value
        )
    )
}

/**
 * Stores the current state before opening another page so the screen can be restored after return.
 */
private fun navigateChild(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    scrollState: ScrollState,
    pageParamState: MutableState<PublishedParam>,
    paramState: MutableState<PublishedCondition>,
    carRowsState: MutableState<List<PublishedCarRow>>,
    searchCollapsedState: MutableState<Boolean>,
    route: String,
    params: Map<String, Any?>
) {
    // Saved before onNavigate, so the snapshot is in the store before the next page is shown.
    saveReturnState(
        returnStateKey = returnStateKey,
        listState = listState,
        scrollState = scrollState,
        pageParamState = pageParamState,
        paramState = paramState,
        carRowsState = carRowsState,
        searchCollapsedState = searchCollapsedState
    )
    onNavigate(route, params)
}

/**
 * Removes the snapshot first, so a later visit under the same key does not restore this session's
 * state.
 */
private fun exitPage(returnStateKey: String, onLeavePage: () -> Unit) {
    PageReturnStateStore.remove(returnStateKey)
    onLeavePage()
}


// Fetches a page of published cars for "load", "reload" or "refresh" and updates the screen state.
suspend fun loadData(
    paramState: MutableState<PublishedParam>,
    loadingMoreState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    lastPageState: MutableState<Boolean>,
    pendingReloadParamState: MutableState<PublishedParam?>,
    lastReachEndIndexState: MutableIntState,
    carListState: MutableState<List<PublishedCarRow>>,
    conditionState: MutableState<PublishedCondition>,
    scope: CoroutineScope,
    carListState2: LazyListState,
    action: String,
    param: PublishedParam,
) {
    // Concurrency rules: "load" is dropped while busy or on the last page; a "reload" while busy
    // replaces any queued one with this param at page 1; "refresh" while busy is dropped.
    val isBusy = loadingMoreState.value || loadingState.value || refreshingState.value
    if (action == "load" && (isBusy || lastPageState.value)) return
    if (action == "reload" && isBusy) {
        pendingReloadParamState.value = param.copy(pageIndex = 1)
        return
    }
    if (action == "refresh" && isBusy) return

    // "load" asks for the page after the current one, for example pageIndex 2 requests page 3;
    // "reload" and "refresh" always ask for page 1.
    val originPageIndex = param.pageIndex
    val nextPageIndex = if (action == "load") originPageIndex + 1 else 1
    val requestParam = param.copy(userId = getUserService().getRuntimeUserId(), pageIndex = nextPageIndex, pageSize = PAGE_SIZE)
    // paramState follows the page being requested, so a later "load" counts from it; failed loads
    // roll it back below.
    paramState.value = requestParam

    // "refresh" keeps isLastPage until the response arrives, while a "reload" clears it and the
    // end marker at once.
    if (action == "load") {
        loadingMoreState.value = true
    } else if (action == "refresh") {
        refreshingState.value = true
        loadingMoreState.value = false
        lastReachEndIndexState.intValue = -1
    } else {
        loadingState.value = true
        refreshingState.value = false
        loadingMoreState.value = false
        lastPageState.value = false
        lastReachEndIndexState.intValue = -1
    }

    try {
        // With no positive user id, no request is sent; the list empties and is marked as the last
        // page, and the finally block still clears the busy flags.
        if (requestParam.userId <= 0) {
            carListState.value = emptyList()
            lastPageState.value = true
            return
        }

        val response = requestPublishedCars(requestParam)

        // A reload was queued while this request ran; its result is dropped.
        if (pendingReloadParamState.value != null) {
            // Dropping this result lets the finally block start the queued reload on a clean
            // state.
            return
        }

        if (response == null) {
            if (action == "load") {
                paramState.value = requestParam.copy(pageIndex = originPageIndex)
            }
            return
        }

        // A response without a condition keeps the previous options for the filter and selector
        // pages.
        if (response.condition != null) {
            conditionState.value = response.condition
        }

        // The row id takes "id", with "billId" and then "carId" given as the fallbacks in nested
        // asLong calls; the raw map is kept for the item view and detail page.
        val nextCarRows = response.cars.map {
                val row = it
                PublishedCarRow(
                    id = row["id"].asLong(row["billId"].asLong(row["carId"].asLong())),
                    raw = row
                )
            }

        // "load" appends the page to the current rows; "reload" and "refresh" replace them.
        val nextList: List<PublishedCarRow> = if (action == "load") {
            carListState.value + nextCarRows
        } else {
            nextCarRows
        }
        carListState.value = nextList
        // The server's flag wins; otherwise a page shorter than pageSize is the last, for example
        // 7 of 20.
        lastPageState.value = response.isLastPage ?: (nextCarRows.size < requestParam.pageSize)
    } catch (error: Exception) {
        // If no reload is queued, a failed "load" rolls pageIndex back so the same page is asked
        // for next time, and a failed "reload" empties the list. A failed "refresh" keeps the rows
        // it had.
        if (action == "load" && pendingReloadParamState.value == null) {
            paramState.value = requestParam.copy(pageIndex = originPageIndex)
        }
        if (action == "reload" && pendingReloadParamState.value == null) {
            carListState.value = emptyList()
        }
        logger.error("[WholesalePublished] loadData error", error.message)
    } finally {
        // Runs on every exit path, including the early returns. All busy flags are cleared before
        // the queued reload starts, so that reload is not itself seen as busy and queued again.
        loadingState.value = false
        refreshingState.value = false
        loadingMoreState.value = false
        val pendingReloadParam = pendingReloadParamState.value
        if (pendingReloadParam != null) {
            pendingReloadParamState.value = null
            // The queued reload runs as a new coroutine on the screen scope, scrolling to the top
            // first when rows exist.
            scope.launch {
                if (carListState.value.isNotEmpty()) {
                    carListState2.scrollToItem(0)
                }
                loadData(
                    paramState,
                    loadingMoreState,
                    loadingState,
                    refreshingState,
                    lastPageState,
                    pendingReloadParamState,
                    lastReachEndIndexState,
                    carListState,
                    conditionState,
                    scope,
                    carListState2,
                    "reload",
                    pendingReloadParam
                )
            }
        }
    }
}


// Rows without a positive id are keyed by the hash of their raw data.
private fun publishedItemKey(row: PublishedCarRow): Any {
    // A non-positive id falls back to the raw map's hash as a Long; for example, id 0 uses the
    // hash.
    val id = row.id.takeIf { it > 0L }
    if (id == null) {
        return row.raw.hashCode().toLong()
    }
    return id
}


/**
 * Stateless header: location button and search bar, then four selector buttons, a divider and,
 * when filters are active, a scrollable chip row with a clear-all button. Every change goes out
 * through the callbacks.
 */
@Composable
private fun PublishedFilterPanel(
    param: PublishedParam,
    selectedList: List<PublishedSelectedItem>,
    selectedScrollState: ScrollState,
    onLocationClick: () -> Unit,
    onBrandClick: () -> Unit,
    onPriceClick: () -> Unit,
    onEnvironmentalClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchBlur: (String) -> Unit,
    onRemoveSelected: (String) -> Unit,
    onClearSelected: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilterButton(
                text = param.location.ifBlank { "全国" },
                modifier = Modifier
                    .width(94.dp)
                    .fillMaxHeight(),
                onClick = onLocationClick
            )

            SearchInputBar(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 15.dp)
                ,
                placeholder = "快速搜索车辆",
                text = param.search,
                inputBarBorderRadius = 32f,
                onTextChange = onSearchChange,
                onTextSubmit = onSearchSubmit,
                onTextBlur = onSearchBlur
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SelectorButton("车型", Modifier.weight(1f), onBrandClick)

            SelectorButton("价格", Modifier.weight(1f), onPriceClick)

            SelectorButton("排放标准", Modifier.weight(1f), onEnvironmentalClick)

            SelectorButton("筛选", Modifier.weight(1f), onFilterClick)
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )

        // 有已选筛选项时，展示已选筛选项
        if (selectedList.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(colorResource(id = R.color.color_F0F0F0)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(selectedScrollState),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each chip's remove lambda is remembered against its item and callback, so it
                    // is reused across recompositions while both stay equal.
                    selectedList.forEach { selectedItem ->
                        val onItemRemove =
                            remember(selectedItem, onRemoveSelected) {
                                { onRemoveSelected(selectedItem.type) }
                            }
                        SelectedChip(
                            text = selectedItem.text,
                            onClick = onItemRemove
                        )
                    }
                    // Trailing space so the last chip can scroll clear of the end of the row.
                    Spacer(modifier = Modifier.width(40.dp))
                }
                val onClearClick = remember(onClearSelected) {
                    {
                        onClearSelected()
                    }
                }
                // Clear-all button outside the scrolling chips, so it stays in place however far
                // the chips scroll.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clickable(onClick = onClearClick),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.delete_old),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )

                }
            }
        }
    }
}

/**
 * Location button: text capped at 70.dp and ellipsized on one line, followed by a down arrow.
 */
@Composable
private fun FilterButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    PressableRow(
        modifier = modifier.padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Center,
        onClick = onClick
    ) {
        Text(
            modifier = Modifier.widthIn(max = 70.dp),
            text = text,
            fontSize = displayService.getFontSize(13f).sp,
            color = colorResource(R.color.color_000000),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            modifier = Modifier
                .padding(start = 4.dp, top = 2.dp)
                .size(10.dp),
            painter = painterResource(R.drawable.book_down),
            contentDescription = null
        )
    }
}

/**
 * Equal-width selector button, filling the row height, with a label and a down arrow.
 */
@Composable
private fun SelectorButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    PressableRow(
        modifier = modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Center,
        onClick = onClick
    ) {
        Text(
            text = text,
            fontSize = displayService.getFontSize(13f).sp,
            color = colorResource(R.color.color_000000),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            modifier = Modifier
                .padding(start = 4.dp, top = 2.dp)
                .size(10.dp),
            painter = painterResource(R.drawable.book_down),
            contentDescription = null
        )
    }
}

/**
 * Whole chip is the click target; tapping it removes that filter through removeSelected.
 */
@Composable
private fun SelectedChip(
    text: String,
    onClick: () -> Unit
) {
    PressableRow(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 10.dp, end = 10.dp),
        onClick = onClick
    ) {
        Text(
            modifier = Modifier.padding(end = 6.dp),
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            modifier = Modifier.size(9.dp),
            painter = painterResource(R.drawable.close),
            contentDescription = null
        )
    }
}

// Footer row of the list: spinner while loading more, otherwise an end or pull-up hint.
@Composable
private fun PublishedLoadMoreFooter(loadingMore: Boolean, isLastPage: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The loading spinner takes priority, so the end-of-list text shows only once no page load
        // is running.
        when {
            loadingMore -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    strokeWidth = 2.dp
                )
                Text(
                    text = "正在拼命拉取...",
                    modifier = Modifier.padding(start = 6.dp),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    color = colorResource(R.color.color_C4C4C4)
                )
            }
            isLastPage -> Text(
                text = "-- 没有更多了 --",
                fontSize = getDisplayService().getFontSize(12f).sp,
                color = colorResource(R.color.color_C4C4C4)
            )
            else -> Text(
                text = "-- 上拉加载更多 --",
                fontSize = getDisplayService().getFontSize(12f).sp,
                color = colorResource(R.color.color_C4C4C4)
            )
        }
    }
}

/**
 * Shown when there are no rows and no load is running.
 */
@Composable
private fun EmptyState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.no_wholesale),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 150.dp)
                .size(125.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Loading picture drawn by Coil from a drawable resource while the first page loads.
 */
@Composable
private fun LoadingState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            modifier = Modifier
                .padding(bottom = 120.dp)
                .size(width = 90.dp, height = 60.dp),
            model = R.drawable.loading2,
            contentScale = ContentScale.Fit,
            contentDescription = null
        )
    }
}

/**
 * Clickable row without a ripple. Its background switches to the pressed colour while the
 * interaction source reports a press.
 */
@Composable
private fun PressableRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    Row(
        modifier = modifier
            .background(
                color = colorResource(
                    id = if (pressed) R.color.color_pressed else R.color.color_FFFFFF
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/**
 * A non-blank search uses the search endpoint with only user, search, type, location and paging;
 * the filters are not sent. Without a search, the full filter map goes to the get endpoint.
 */
private suspend fun requestPublishedCars(param: PublishedParam): PublishedCarsResponse {
    val useSearch = param.search.trim().isNotEmpty()
    val endpoint = if (useSearch) "wholesale/search/publishedCars" else "wholesale/get/publishedCars"
    val requestMap = if (useSearch) {
        param.toSearchApiRequestMap()
    } else {
        param.toApiRequestMap()
    }
    val raw = httpManager.post<Map<String, Any?>>(endpoint, requestMap)
    // The payload may be wrapped in up to two "data" levels
    val root1 = asMap(raw["data"]) ?: raw
    // Either level may be missing, in which case the outer map is used as the root.
    val root = asMap(root1["data"]) ?: root1

    val cars = asRecordList(root["cars"])
    val condition = asMap(root["condition"])?.toPublishedCondition()
    // Reads isLastPage from the root, then from inside condition; null leaves the decision to the
    // page-size rule in loadData.
    val isLastPage = when {
        root.containsKey("isLastPage") -> asBoolean(root["isLastPage"])
        asMap(root["condition"])?.containsKey("isLastPage") == true -> {
            asBoolean(asMap(root["condition"])?.get("isLastPage"))
        }
        else -> null
    }

    return PublishedCarsResponse(
        cars = cars,
        condition = condition,
        isLastPage = isLastPage
    )
}

/**
 * Fresh param using the location held by wholesaleService; every other field keeps its default.
 */
private fun defaultPublishedParam(): PublishedParam {
    return PublishedParam(
        location = wholesaleService.getLocation()
    )
}

/**
 * Full request body; pageIndex is sent as "currentPage" and each brand as its own request map.
 */
private fun PublishedParam.toApiRequestMap(): Map<String, Any> {
    return mapOf(
        "userId" to userId,
        "brand" to brand.map { it.toRequestMap() },
        "gearbox" to gearbox,
        "outColor" to outColor,
        "innerColor" to innerColor,
        "displacement" to displacement,
        "carAge" to carAge,
        "environmentalStandard" to environmentalStandard,
        "fuel" to fuel,
        "driveMode" to driveMode,
        "zuowei" to zuowei,
        "vehicleMileage" to vehicleMileage,
        "priceRate" to priceRate,
        "cartype" to cartype,
        "type" to type,
        "location" to location,
        "currentPage" to pageIndex,
        "pageSize" to pageSize,
        "search" to search
    )
}

/**
 * Search body without any filter fields.
 */
private fun PublishedParam.toSearchApiRequestMap(): Map<String, Any> {
    return mapOf(
        "userId" to userId,
        "search" to search,
        "type" to type,
        "location" to location,
        "currentPage" to pageIndex,
        "pageSize" to pageSize
    )
}

/**
 * The filter page gets the same map as the list request, so it sees exactly the filters that were
 * sent.
 */
private fun PublishedParam.toFilterParamMap(): Map<String, Any> {
    return this.toApiRequestMap()
}

/**
 * Condition as sent to the filter page: price options, emission options and the last-page flag.
 */
private fun PublishedCondition.toRequestMap(): Map<String, Any> {
    return mapOf(
        "priceRate" to priceRate,
        "environmentalStandard" to environmentalStandard,
        "isLastPage" to isLastPage
    )
}

/**
 * An empty or missing price list keeps PublishedCondition's default price options; an empty
 * emission list stays empty, which makes openEnvironmentalStandard open the full filter instead.
 */
private fun Map<String, Any?>.toPublishedCondition(): PublishedCondition {
    return PublishedCondition(
        priceRate = this["priceRate"].routeStringList().ifEmpty { PublishedCondition().priceRate },
        environmentalStandard = this["environmentalStandard"].routeStringList(),
        isLastPage = asBoolean(this["isLastPage"])
    )
}

/**
 * One chip per non-default filter, in a fixed order. Defaults such as "不限" or "全部" produce no
 * chip, and list values are joined with spaces. The labels must match the cases in removeSelected.
 */
private fun selectedItems(param: PublishedParam): List<PublishedSelectedItem> {
    val items = mutableListOf<PublishedSelectedItem>()
    if (param.brand.isNotEmpty()) {
        items.add(PublishedSelectedItem("车辆品牌", param.brand.joinToString(" ") { it.displayName() }))
    }
    if (param.cartype.isNotEmpty()) {
        items.add(PublishedSelectedItem("类型", param.cartype.joinToString(" ")))
    }
    if (param.priceRate != "不限" && param.priceRate.isNotBlank()) {
        items.add(PublishedSelectedItem("价格", param.priceRate))
    }
    if (param.gearbox != "全部" && param.gearbox != "不限" && param.gearbox.isNotBlank()) {
        items.add(PublishedSelectedItem("变速箱", param.gearbox))
    }
    if (param.outColor.isNotEmpty()) {
        items.add(PublishedSelectedItem("外观", param.outColor.joinToString(" ")))
    }
    if (param.innerColor.isNotEmpty()) {
        items.add(PublishedSelectedItem("内饰", param.innerColor.joinToString(" ")))
    }
    if (param.carAge != "全部" && param.carAge.isNotBlank()) {
        items.add(PublishedSelectedItem("车龄", param.carAge))
    }
    if (param.displacement != "不限" && param.displacement.isNotBlank()) {
        items.add(PublishedSelectedItem("排量", param.displacement))
    }
    if (param.fuel.isNotEmpty()) {
        items.add(PublishedSelectedItem("燃料类型", param.fuel.joinToString(" ")))
    }
    if (param.environmentalStandard.isNotEmpty()) {
        items.add(PublishedSelectedItem("排放标准", param.environmentalStandard.joinToString(" ")))
    }
    if (param.vehicleMileage != "不限" && param.vehicleMileage.isNotBlank()) {
        items.add(PublishedSelectedItem("公里数", param.vehicleMileage))
    }
    if (param.driveMode.isNotEmpty()) {
        items.add(PublishedSelectedItem("驱动方式", param.driveMode.joinToString(" ")))
    }
    if (param.zuowei.isNotEmpty()) {
        items.add(PublishedSelectedItem("座位数", param.zuowei.joinToString(" ")))
    }
    return items
}

// Resets the filter shown by the chip with the given label to its default value.
private fun PublishedParam.removeSelected(type: String): PublishedParam {
    // Each label resets exactly the field its chip shows; an unknown label returns the param
    // unchanged.
    return when (type) {
        "价格" -> copy(priceRate = "不限")
        "内饰" -> copy(innerColor = emptyList())
        "外观" -> copy(outColor = emptyList())
        "排量" -> copy(displacement = "不限")
        "类型" -> copy(cartype = emptyList())
        "车龄" -> copy(carAge = "全部")
        "公里数" -> copy(vehicleMileage = "不限")
        "变速箱" -> copy(gearbox = "全部")
        "座位数" -> copy(zuowei = emptyList())
        "排放标准" -> copy(environmentalStandard = emptyList())
        "燃料类型" -> copy(fuel = emptyList())
        "车辆品牌" -> copy(brand = emptyList())
        "驱动方式" -> copy(driveMode = emptyList())
        else -> this
    }
}

/**
 * Resets every filter to its default but leaves location, search and paging alone; the screen
 * clears search and sets page 1 itself.
 */
private fun PublishedParam.clearSelected(): PublishedParam {
    return copy(
        brand = emptyList(),
        cartype = emptyList(),
        priceRate = "不限",
        gearbox = "全部",
        outColor = emptyList(),
        innerColor = emptyList(),
        carAge = "全部",
        displacement = "不限",
        fuel = emptyList(),
        environmentalStandard = emptyList(),
        vehicleMileage = "不限",
        driveMode = emptyList(),
        zuowei = emptyList(),
    )
}

/**
 * Arguments are positional, so their order must follow the PublishedFilterResult constructor.
 * Missing fields take the same defaults that applyFilter falls back to.
 */
private fun Any?.toFilterResult(): PublishedFilterResult {
    val map = asFilterResultSource()
    return PublishedFilterResult(
        map["location"].routeText(),
        map.routeBrandList(),
        map["cartype"].routeStringList(),
        map["priceRate"].routeText("不限"),
        map["gearbox"].routeText("全部").normalizeDefault("全部", "全部", "不限"),
        map["outColor"].routeStringList(),
        map["innerColor"].routeStringList(),
        map["carAge"].routeText("全部"),
        map["environmentalStandard"].routeStringList(),
        map["vehicleMileage"].routeText("不限"),
        map["driveMode"].routeStringList(),
        map["zuowei"].routeStringList(),
        map["displacement"].routeText("不限"),
        map["fuel"].routeStringList(),
    )
}

// Brands are read from "brands", then "brand", then from a nested "param" map.
private fun Map<String, Any?>.routeBrandList(): List<PublishedBrandItem> {
    // Each entry must be a map; other items are skipped before normalizing.
    val brands = asListValue(this["brands"]).mapNotNull { asMap(it) }.normalizeBrandList()
    if (brands.isNotEmpty()) {
        return brands
    }
    val brand = asListValue(this["brand"]).mapNotNull { asMap(it) }.normalizeBrandList()
    if (brand.isNotEmpty()) {
        return brand
    }
    // Recurses into a nested "param" map, which repeats the same three-step search there.
    return asMap(this["param"])?.routeBrandList() ?: emptyList()
}

// Uses the map itself when it carries filter keys, otherwise a nested "filter", "data",
// "param" or "params" map that does.
private fun Any?.asFilterResultSource(): Map<String, Any?> {
    // A payload that is not a map becomes an empty map, which produces a result made only of
    // defaults.
    val map = asMap(this) ?: emptyMap()
    if (!map.hasFilterResultKeys()) {
        val nested = asMap(map["filter"])
            ?: asMap(map["data"])
            ?: asMap(map["param"])
            ?: asMap(map["params"])
        // A nested map is used only when it carries filter keys; otherwise the outer map is
        // returned, even without them.
        nested?.takeIf { it.hasFilterResultKeys() }?.let { return it }
    }
    return map
}

private fun Map<String, Any?>.hasFilterResultKeys(): Boolean {
    // True when at least one known filter key is present, even with a null value.
    return FILTER_RESULT_KEYS.any { containsKey(it) }
}

// Blank text and any of the given aliases fall back to the default value.
private fun String.normalizeDefault(defaultValue: String, vararg defaults: String): String {
    // Trimmed first, so " 不限 " with aliases "全部" and "不限" becomes "全部"; any other text is returned
    // trimmed.
    val text = trim()
    if (text.isBlank()) {
        return defaultValue
    }
    if (defaults.any { it == text }) {
        return defaultValue
    }
    return text
}

private fun List<Map<String, Any?>>.normalizeBrandList(): List<PublishedBrandItem> {
    // Reads each field under several alternative key names. Entries with all four fields blank are
    // dropped; the others are built as series id, brand id, brand, series.
    return mapNotNull { map ->
        val brand = map.pickText("brand", "brandName", "pinpai")
        val series = map.pickText("series", "seriesName", "chexi")
        val seriesId = map.pickText("carSeriesId", "chexiId")
        val brandId = map.pickText("carBrandId", "pinpaiId")
        if (brand.isBlank() && series.isBlank() && seriesId.isBlank() && brandId.isBlank()) {
            null
        } else {
            PublishedBrandItem(seriesId, brandId, brand, series)
        }
    }
}

// Returns the first non-blank value among the given keys.
private fun Map<String, Any?>.pickText(vararg keys: String): String {
    // Keys are tried in the given order, so a blank first key falls through to the next one.
    for (key in keys) {
        val text = this[key].routeText()
        if (text.isNotBlank()) {
            return text
        }
    }
    return ""
}

/**
 * Non-list values are handled by asListValue; items whose text is blank are dropped.
 */
private fun Any?.routeStringList(): List<String> {
    return asListValue(this).mapNotNull { item ->
        item.routeText().takeIf { it.isNotBlank() }
    }
}

/**
 * Null and JSONObject.NULL give the default, and strings are trimmed, with blank ones giving the
 * default. Numbers and Booleans are converted with toString, so 0 becomes "0", not the default;
 * anything else goes through asString.
 */
private fun Any?.routeText(defaultValue: String = ""): String {
    return when {
        this == null -> defaultValue
        this is String -> trim().ifEmpty { defaultValue }
        this is Number || this is Boolean -> toString()
        this == JSONObject.NULL -> defaultValue
        else -> asString(this).trim().ifEmpty { defaultValue }
    }
}
