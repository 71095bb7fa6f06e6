/*
 * Shows the nationwide wholesale list and the helpers around it. WholesalePublishedScreen keeps
 * the query parameters, the filter conditions, the loaded rows and the paging flags in remembered
 * states. Each user action (search, location, brand, filter, emission standard, removing chips)
 * builds a new PublishedParam with page 1, stores it and reloads. Pickers are opened with a named
 * event and return their results through EventUtil. registerEventListeners binds those events to
 * the handle* functions, first as live listeners and then by consuming any sticky value already
 * waiting. The helpers below receive the shared states as explicit parameters, and paging raises
 * the page by one before calling loadPublished.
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
 * File-level logger whose tag names the page in log output.
 */
private val logger = Logger("WholesalePublished")

// The other versions of the published list: its screen (BaseScaffold, BCell, BScrollView, loadPublished exist
// nowhere), its publish/listener/handler helpers (their states and reload form are not this page's) and its list
// content builders; WholesalePublishedScreen(params, onBack, onNavigate) is the one the pages call.
@Composable
fun WholesalePublishedScreen(
    query: Map<String, Any>,
    onFinish: () -> Unit,
    navigate: (String, Map<String, Any>) -> Unit,
) {
    // Reloads, paging loads and scroll requests all launch in this scope, so they are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // This scroll state is used only to hand to moveBackTop; the list itself scrolls through
    // listState.
    val scrollState = rememberScrollState()
    // Starts true; it is passed to BScrollView for display and to loadPublished, which receives
    // the state object itself.
    val isLoading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    // Once true, this blocks onReachEnd from requesting further pages.
    val isLastPage = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isRequesting = remember { mutableStateOf(false) }
    // Starts at -1, so the first reach-end at any index of 0 or more passes the check. Each
    // trigger then stores the first visible index, so the same scroll position cannot request
    // twice.
    val lastReachEndIndex = remember { mutableIntStateOf(-1) }
    // Starts empty and is shared with the list observer and moveBackTop.
    val pendingReloadParam = remember { mutableStateOf<PublishedParam?>(null) }
    // The first param is built from the query plus the value getProperty returns for the "父位置" key
    // and its default. remember keeps it across recompositions, and LaunchedEffect(query) rebuilds
    // it when the query changes.
    val param = remember { mutableStateOf(readPublishedParam(query, getProperty("父位置", "['全国']"))) }
    // Starts as a default PublishedCondition; an empty id is read by ensureCondition as not yet
    // loaded.
    val condition = remember { mutableStateOf(PublishedCondition()) }
    val list = remember { mutableStateOf(listOf<PublishedCarRow>()) }

    // Conditions load once: a non-empty id returns early, so later changes to the query do not
    // fetch them again.
    suspend fun ensureCondition() {
        if (condition.value.id.isNotEmpty()) return
        condition.value = loadWholesalePublishedCondition()
    }

    // Scrolls back to the top (when there is something to scroll) and loads the first page again.
    fun reload(nextParam: PublishedParam = param.value) {
        scope.launch {
            if (list.value.isNotEmpty()) {
                // scrollToItem suspends until the jump is done, so the list is already at the top
                // when the first page starts loading.
                listState.scrollToItem(0)
            }
            loadData("reload", nextParam.copy(page = 1))
        }
    }

    fun applyFilter(result: PublishedFilterResult) {
        // Location falls back to the current location and then to "全国". A blank result with a
        // current "上海" keeps "上海"; with both blank it becomes "全国".
        val location = result.location.ifBlank { param.value.location.ifBlank { "全国" } }
        // The keyword is cleared, and most fields are taken from the result with blanks replaced
        // by the defaults shown: a blank priceRate becomes "不限" and a blank carAge becomes "全部".
        val nextParam = param.value.copy(
            location = location,
            sosoValue = "",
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
            page = 1,
        )
        // Data-class equality decides whether anything changed. With page 1 and no keyword, an
        // unchanged filter returns here with no reload. If the current page is 3, the copy with
        // page 1 differs, so the same filter still reloads.
        if (nextParam == param.value) return
        // Keep the service-wide location in sync when the filter changed it.
        if (location != param.value.location) {
            // The service receives the same text as both province and city.
            wholesaleService.setLocation(mapOf("province" to location, "city" to location))
        }
        // param is stored before reload, so the load and any later paging count from the new
        // filter.
        param.value = nextParam
        reload(nextParam)
    }

    fun openLocation() {
        Uni.hideKeyboard()
        // Any sticky value left by an earlier pick is consumed first, so it is not applied after
        // this new picker returns.
        EventUtil.consumeSticky("published.location")
        val current = param.value.location.ifBlank { "全国" }
        // The picker is told which event to post back, with retainEvent set, and the current
        // location as both province and city.
        navigateChild("pages/common/location/location", mapOf("event" to "published.location", "retainEvent" to true, "location" to mapOf("province" to current, "city" to current)))
    }

    fun openBrand() {
        Uni.hideKeyboard()
        EventUtil.consumeSticky("published.brand")
        val brand = param.value.brand.firstOrNull()
        // Opens the car-system picker at level 2, preselected with the first brand's ids, or with
        // empty strings when no brand is chosen.
        navigateChild("pages/common/carsystem/carsystem", mapOf("level" to 2, "event" to "published.brand", "carBrandId" to (brand?.carBrandId ?: ""), "carSeriesId" to (brand?.carSeriesId ?: "")))
    }

    fun openFilter(focus: String = "") {
        Uni.hideKeyboard()
        EventUtil.consumeSticky("published.filter")
        // The filter page receives the loaded conditions and the current params as maps; focus
        // names the section to open at and is empty by default.
        navigateChild("pages/book/common/filter/filter", mapOf("event" to "published.filter", "type" to "全国批发", "condition" to condition.value.toRequestMap(), "param" to param.value.toFilterParamMap(), "focus" to focus))
    }

    fun openEnvironmentalStandard() {
        Uni.hideKeyboard()
        val environmentalStandardList = condition.value.environmentalStandard
        // Without options for the selector, open the full filter focused on the emission standard.
        if (environmentalStandardList.isEmpty()) {
            openFilter("排放标准")
            return
        }
        EventUtil.consumeSticky("published.environmentalStandard")
        // The preselected value is the first chosen standard, or "不限" when none is chosen or it is
        // blank.
        val selected = param.value.environmentalStandard.firstOrNull().orEmpty().ifBlank { "不限" }
        navigateChild("pages/book/common/search_selector/search_selector", mapOf("title" to "选择排放标准", "list" to environmentalStandardList, "value" to selected, "event" to "published.environmentalStandard"))
    }

    fun submitSearch(keyword: String) {
        // A search clears every selected chip and trims the keyword, so "  宝马 " is sent as "宝马".
        val nextParam = param.value.clearSelected().copy(sosoValue = keyword.trim(), page = 1)
        param.value = nextParam
        reload(nextParam)
        Uni.hideKeyboard()
    }

    fun blurSearch(keyword: String) {
        // Blurring reloads only when the box is empty after trimming, which resets to the
        // unfiltered list. Non-empty text waits for submitSearch.
        if (keyword.trim().isNotEmpty()) return
        val nextParam = param.value.clearSelected().copy(sosoValue = "", page = 1)
        param.value = nextParam
        reload(nextParam)
    }

    fun removeSelected(type: String) {
        // Only the chip of the given type is removed, and the keyword is dropped with it.
        val nextParam = param.value.removeSelected(type).copy(sosoValue = "", page = 1)
        param.value = nextParam
        reload(nextParam)
    }

    fun clearSelected() {
        val nextParam = param.value.clearSelected().copy(sosoValue = "", page = 1)
        param.value = nextParam
        reload(nextParam)
    }

    fun openCar(row: PublishedCarRow) {
        // The detail page gets the row id and its raw data, with "全国批发" as the source and sendCar
        // set to false.
        navigateChild("pages/discover/wholesale/wholesale_info/wholesale_info", mapOf("id" to row.id, "car" to row.raw, "from" to "全国批发", "published" to "published", "sendCar" to false))
    }

    // Runs on the first composition and again whenever the query changes. It replaces param and
    // loads conditions but starts no list load itself.
    LaunchedEffect(query) {
        val nextParam = readPublishedParam(query, getProperty("父位置", "['全国']"))
        param.value = nextParam
        ensureCondition()
    }

    // The trailing lambda is the next-page action. It raises the page by one, resets rn to
    // DEFAULT_RN and stores param before loading, so the following request counts from that page.
    ObservePublishedLoadedList(
        list = list,
        listState = listState,
        isLastPage = isLastPage,
        pendingReloadParam = pendingReloadParam,
        lastReachEndIndex = lastReachEndIndex,
    ) {
        scope.launch {
            val nextParam = param.value.copy(page = param.value.page + 1, rn = DEFAULT_RN)
            param.value = nextParam
            loadPublished(
                param = nextParam,
                isLoading = isLoading,
                loadingMore = loadingMore,
                isRequesting = isRequesting,
                isRefreshing = isRefreshing,
                list = list,
                isLastPage = isLastPage,
                lastReachEndIndex = lastReachEndIndex,
            )
        }
    }

    BaseScaffold(backgroundColor = colorResource(R.color.bg), modifier = Modifier.fillMaxSize()) {
        // Header height is the status bar plus 50 + 80 + 40 = 170.dp. A 24.dp status bar gives
        // 194.dp of top content padding for the list below.
        val statusBarHeight = with(BaseApp.appActivity) { Uni.getStatusBarHeightDp() }
        val headerHeight = statusBarHeight + 50.dp + 80.dp + 40.dp

        Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.bg)), horizontalAlignment = Alignment.CenterHorizontally) {
            PublishedStatusBar(statusBarHeight)
            PublishedNavBar(onBack = onFinish)

            BCell(
                title = "全国批发",
                backgroundColor = colorResource(R.color.bg),
                tabPaddingHorizontalDp = 0.dp,
                labelColor = colorResource(R.color.f1),
                selectedLabelColor = colorResource(R.color.c1),
                indicatorHeightDp = 4.dp,
                indicatorCornerDp = 2.dp,
                indicatorWidthDp = 32.dp,
                modifier = Modifier.fillMaxWidth(),
            )

            // The Box stacks the list and the header. PublishedHeader is drawn after BScrollView,
            // so it lies on top, and the top content padding keeps the first rows from hiding
            // under it.
            Box(modifier = Modifier.fillMaxWidth()) {
                // onDragEnd calls moveBackTop only with a non-empty list whose first visible index
                // is 2 or more. onReachEnd loads only when no load is running, the last page has
                // not been reached, the page is above 1, and the first visible index has passed
                // the last trigger. With the last trigger at 10, index 10 is skipped, while index
                // 14 loads and stores 14.
                BScrollView(
                    state = listState,
                    isLoading = isLoading.value,
                    isRefreshing = isRefreshing.value,
                    isRequesting = isRequesting.value,
                    onDragEnd = {
                        if (list.value.isEmpty()) return@BScrollView
                        if (listState.firstVisibleItemIndex < 2) return@BScrollView
                        moveBackTop(
                            scope,
                            listState,
                            scrollState,
                            param,
                            loadingMore,
                            isLoading,
                            isRefreshing,
                            isLastPage,
                            pendingReloadParam,
                            lastReachEndIndex,
                            list,
                            condition,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(top = headerHeight),
                    onReachEnd = {
                        if (loadingMore.value) return@BScrollView
                        if (isLastPage.value) return@BScrollView
                        if (param.value.page <= 1) return@BScrollView
                        if (listState.firstVisibleItemIndex <= lastReachEndIndex.intValue) return@BScrollView
                        lastReachEndIndex.intValue = listState.firstVisibleItemIndex
                        val nextParam = param.value.copy(page = param.value.page + 1, rn = DEFAULT_RN)
                        param.value = nextParam
                        scope.launch {
                            // nextParam is stored into param, so the next reach-end load counts
                            // from this page.
                            loadPublished(
                                param = nextParam,
                                isLoading = isLoading,
                                loadingMore = loadingMore,
                                isRequesting = isRequesting,
                                isRefreshing = isRefreshing,
                                list = list,
                                isLastPage = isLastPage,
                                lastReachEndIndex = lastReachEndIndex,
                            )
                        }
                    },
                ) {
                    // Each row tap opens the detail page for that row through openCar.
                    PublishedListSlot(
                        list = list.value,
                        loadingMore = loadingMore.value,
                        isLastPage = isLastPage.value,
                        listState = listState,
                        onNavigateDetail = { row ->
                            openCar(row)
                        },
                    )
                }

                // The header gets the current params and keyword, and each of its callbacks routes
                // to one of the local functions above.
                PublishedHeader(
                    param = param.value,
                    sosoValue = param.value.sosoValue,
                    onLocationClick = {
                        openLocation()
                    },
                    onBrandClick = {
                        openBrand()
                    },
                    onFilterClick = {
                        openFilter()
                    },
                    onEnvironmentalStandardClick = {
                        openEnvironmentalStandard()
                    },
                    onSearchSubmit = ::submitSearch,
                    onSearchBlur = ::blurSearch,
                    onRemoveSelected = ::removeSelected,
                    onClearSelected = ::clearSelected,
                )
            }
        }
    }
}

/**
 * Opens the publish page only for users whose identity status is "已实名". Others see a modal whose
 * wording depends on hideTrade, and both modals lead to the id-card page on confirm.
 */
private fun publishWholesale(
    scope: CoroutineScope,
    navigate: (String, Map<String, Any?>?) -> Unit,
    screen: String,
    listState: LazyListState,
    scrollState: ScrollState,
    paramState: MutableState<PublishedParam>,
    conditionState: MutableState<PublishedCondition>,
    carRowsState: MutableState<List<PublishedCarRow>>,
    loadingState: MutableState<Boolean>,
) {
    // This first branch covers unverified users with hideTrade false; an unverified user with
    // hideTrade true falls through to the check below.
    if (getUserService().user.identity.status != "已实名" && !getUserService().user.hideTrade) {
        Uni.showModal(
            content = "您暂未实名认证！无法使用该功能",
            cancelText = "取消",
            confirmText = "去认证",
        ) { result ->
            if (result.confirm) {
                navigateChild(navigate, screen, listState, scrollState, paramState, conditionState, carRowsState, loadingState, "pages/payment/idcard/idcard", emptyMap())
            }
        }
        return
    }
    if (getUserService().user.identity.status != "已实名") {
        Uni.showModal(
            content = "仅实名用户可以发布批发",
            cancelText = "取消",
            confirmText = "去实名",
        ) { result ->
            if (result.confirm) {
                navigateChild(navigate, screen, listState, scrollState, paramState, conditionState, carRowsState, loadingState, "pages/payment/idcard/idcard", emptyMap())
            }
        }
        return
    }
    // The behaviour log runs in its own coroutine, so navigation below does not wait for it.
    scope.launch {
        getSystemService().reportBehaviorLog("点击", "发布批发")
    }
    navigateChild(navigate, screen, listState, scrollState, paramState, conditionState, carRowsState, loadingState, "pages/discover/wholesale/publish/books/books", emptyMap())
}

/**
 * Registers all five listeners first, then consumes each sticky value, so a result posted before
 * registration is still handled once. The returned onDispose removes the listeners.
 */
private fun DisposableEffectScope.registerEventListeners(
    scope: CoroutineScope,
    paramState: MutableState<PublishedParam>,
    listState: LazyListState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingParamState: MutableState<PublishedParam>,
    pageIntState: MutableIntState,
    conditionState: MutableState<PublishedCondition>,
    loadingState: MutableState<Boolean>,
): DisposableEffectResult {
    // A detail-page update reloads the list with the current params.
    val listener = EventUtil.on("wholesale.info.updated") {
        reload(scope, paramState, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState)
    }
    val locationListener = EventUtil.on("published.location") { value ->
        handleLocation(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    val brandListener = EventUtil.on("published.brand") { value ->
        handleBrand(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    val filterListener = EventUtil.on("published.filter") { value ->
        handleFilter(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    val environmentalStandardListener = EventUtil.on("published.environmentalStandard") { value ->
        handleEnvironmentalStandard(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    // Sticky values are handled in a fixed order: location, brand, filter, then emission standard.
    // Each one stores a new param and reloads.
    EventUtil.consumeSticky("published.location")?.let { value ->
        handleLocation(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    EventUtil.consumeSticky("published.brand")?.let { value ->
        handleBrand(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    EventUtil.consumeSticky("published.filter")?.let { value ->
        handleFilter(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    EventUtil.consumeSticky("published.environmentalStandard")?.let { value ->
        handleEnvironmentalStandard(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    return onDispose {
        EventUtil.off(listener)
        EventUtil.off(locationListener)
        EventUtil.off(brandListener)
        EventUtil.off(filterListener)
        EventUtil.off(environmentalStandardListener)
    }
}

/**
 * Sets the region from the picked place, clears the brand, resets to page 1, updates the service
 * location and reloads.
 */
private fun handleLocation(
    loadingState: MutableState<Boolean>,
    paramState: MutableState<PublishedParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingParamState: MutableState<PublishedParam>,
    pageIntState: MutableIntState,
    conditionState: MutableState<PublishedCondition>,
    value: Any?,
) {
    val payload = asMap(value)
    // Region comes from routeText over the city, with the province text as its second argument,
    // and becomes "全国" when blank.
    val region = routeText(payload?.get("city"), routeText(payload?.get("province"))).ifBlank { "全国" }
    setLoading(loadingState, true)
    val nextParam = currentParam(paramState).copy(region = region, brand = emptyList(), page = 1)
    // The province sent is routeText over the province with region as its second argument, or
    // region when that is blank; the city is always region.
    getWholesaleService().setLocation(mapOf(
        "province" to routeText(payload?.get("province"), region).ifBlank { region },
        "city" to region,
    ))
    setParam(paramState, nextParam)
    reload(scope, paramState, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, nextParam)
}

private fun handleBrand(
    loadingState: MutableState<Boolean>,
    paramState: MutableState<PublishedParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingParamState: MutableState<PublishedParam>,
    pageIntState: MutableIntState,
    conditionState: MutableState<PublishedCondition>,
    value: Any?,
) {
    // A single picked map is wrapped in a list before normalizing, so a null or non-map value
    // gives an empty list and nothing changes: no loading flag and no reload.
    val brands = normalizeBrandList(listOfNotNull(asMap(value)))
    if (brands.isNotEmpty()) {
        setLoading(loadingState, true)
        val nextParam = currentParam(paramState).copy(brands = brands, brand = emptyList(), page = 1)
        setParam(paramState, nextParam)
        reload(scope, paramState, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, nextParam)
    }
}

private fun handleFilter(
    loadingState: MutableState<Boolean>,
    paramState: MutableState<PublishedParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingParamState: MutableState<PublishedParam>,
    pageIntState: MutableIntState,
    conditionState: MutableState<PublishedCondition>,
    value: Any?,
) {
    // The loading flag is set first, then the converted result goes through applyFilter.
    // applyFilter may return early without a reload when nothing changed.
    setLoading(loadingState, true)
    applyFilter(paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, toFilterResult(value))
}

private fun handleEnvironmentalStandard(
    loadingState: MutableState<Boolean>,
    paramState: MutableState<PublishedParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingParamState: MutableState<PublishedParam>,
    pageIntState: MutableIntState,
    conditionState: MutableState<PublishedCondition>,
    value: Any?,
) {
    setLoading(loadingState, true)
    val standard = routeText(value)
    val nextParam = currentParam(paramState).copy(
        brand = emptyList(),
        environmentalStandards = if (standard.isBlank() || standard == "全部" || standard == "不限") emptyList() else listOf(standard),
        page = 1,
    )
    // When nothing changed, the loading flag set above is cleared again and no reload runs.
    if (nextParam == currentParam(paramState)) {
        setLoading(loadingState, false)
        return
    }
    setParam(paramState, nextParam)
    reload(scope, paramState, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, nextParam)
}

private fun priceFilterButton(
    paramState: MutableState<PublishedParam>,
    conditionState: MutableState<PublishedCondition>,
    navigate: (String, Map<String, Any?>?) -> Unit,
    screen: String,
    listState: LazyListState,
    scrollState: ScrollState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    loadingState: MutableState<Boolean>,
) {
    // Opens the filter with type "价格" so the price section is targeted.
    openFilter(paramState, conditionState, navigate, screen, listState, scrollState, carRowsState, loadingState, type = "价格")
}

private fun defaultFilterButton(
    paramState: MutableState<PublishedParam>,
    conditionState: MutableState<PublishedCondition>,
    navigate: (String, Map<String, Any?>?) -> Unit,
    screen: String,
    listState: LazyListState,
    scrollState: ScrollState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    loadingState: MutableState<Boolean>,
) {
    // Opens the filter with an empty type, which targets no particular section.
    openFilter(paramState, conditionState, navigate, screen, listState, scrollState, carRowsState, loadingState, type = "")
}

/**
 * A text button whose font size comes from the display service scaled from 16; tapping it runs the
 * verification checks in publishWholesale.
 */
@Composable
private fun publishButton(
    paramState: MutableState<PublishedParam>,
    listState: LazyListState,
    scrollState: ScrollState,
    navigate: (String, Map<String, Any?>?) -> Unit,
    scope: CoroutineScope,
    screen: String,
    conditionState: MutableState<PublishedCondition>,
    carRowsState: MutableState<List<PublishedCarRow>>,
    loadingState: MutableState<Boolean>,
) {
    Text(
        text = "发布批发",
        modifier = Modifier
            .padding(end = 15.dp)
            .clickable {
                publishWholesale(scope, navigate, screen, listState, scrollState, paramState, conditionState, carRowsState, loadingState)
            },
        color = colorResource(R.color.color_C40000),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
    )
}

internal fun onKeywordChanged(state: MutableState<PublishedParam>, value: String) {
    // Only the keyword is replaced; no reload starts here.
    setParam(state, currentParam(state).copy(keyword = value))
}

internal fun onRefreshRequested(
    scope: CoroutineScope,
    param: MutableState<PublishedParam>,
    rows: MutableState<List<PublishedCarRow>>,
    loadError: MutableState<String?>,
    loadEmptyReason: MutableState<EmptyReason?>,
    isRefreshing: MutableState<Boolean>,
    isLoadingInitial: MutableState<Boolean>,
    pageNum: MutableIntState,
    hasMore: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    listState: LazyListState,
) {
    // Runs the refresh in the given scope with every state passed through, so the refresh writes
    // into the same rows and flags the list reads.
    scope.launch {
        publishedRefreshLaunch(
            param,
            rows,
            loadError,
            loadEmptyReason,
            isRefreshing,
            isLoadingInitial,
            pageNum,
            hasMore,
            isLoadingMore,
            scope,
            listState,
        )
    }
}

@Composable
private fun publishedRefreshContent(
    bottomPadding: Dp,
    listState: LazyListState,
    itemState: MutableState<*>,
    listScrollState: ScrollState,
    onRowAction: (PublishedCarRow, Int) -> Unit,
    rows: MutableState<List<PublishedCarRow>>,
    label: String,
    isLoadingInitial: MutableState<Boolean>,
    endReached: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshScope: BoxScope,
) {
    // Bottom padding adds 8.dp under the content. The content lambda is remembered with itemState,
    // listState, listScrollState and onRowAction as keys, so it is rebuilt only when one of those
    // changes.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = bottomPadding + 8.dp),
        content = remember<LazyListScope.() -> Unit>(itemState, listState, listScrollState, onRowAction) {
            {
                publishedListContent(
                    rows,
                    itemState,
                    listState,
                    listScrollState,
                    onRowAction,
                    label,
                    isLoadingInitial,
                    endReached,
                    loadingMore,
                    this,
                )
            }
        },
    )
}

private fun publishedListContent(
    rows: MutableState<List<PublishedCarRow>>,
    itemState: MutableState<*>,
    listState: LazyListState,
    listScrollState: ScrollState,
    onRowAction: (PublishedCarRow, Int) -> Unit,
    label: String,
    isLoadingInitial: MutableState<Boolean>,
    endReached: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    lazyColumn: LazyListScope,
) {
    // Each row is keyed by publishedItemKey, so rows keep their identity across reloads when their
    // keys match.
    val itemList = currentRows(rows)
    lazyColumn.items(
        itemList,
        key = { publishedItemKey(it) },
    ) { row ->
        publishedItemContent(
            row,
            itemState,
            listState,
            listScrollState,
            onRowAction,
            label,
            isLoadingInitial,
            rows,
            endReached,
        )
    }
    // The footer item is added only when at least one row exists, so an empty list shows no
    // loading or end footer.
    if (currentRows(rows).isNotEmpty()) {
        lazyColumn.item {
            publishedLoadMoreItem(loadingMore, endReached)
        }
    }
}

@Composable
private fun publishedLoadMoreItem(
    loadingMoreState: MutableState<Boolean>,
    endReachedState: MutableState<Boolean>,
) {
    // The footer reads the current values of the loading-more and end-reached states.
    PublishedLoadMoreFooter(
        isLoadingMore(loadingMoreState),
        isEndReached(endReachedState),
    )
}

private fun launchScrollToTop(
    scope: CoroutineScope,
    listState: LazyListState,
    showBackToTop: MutableState<Boolean>,
) {
    // The scroll runs in a coroutine because publishedScrollToTopLaunch is launched from a plain,
    // non-suspending caller.
    scope.launch {
        publishedScrollToTopLaunch(listState, showBackToTop)
    }
}

// The later copy of the filter-result keys (the first one stays in Published.kt).
// Keys that mark a map as a filter result coming back from the filter route.
private val FILTER_RESULT_KEYS = setOf(
    "location",
    "brand",
    "brands",
    "cartype",
    "priceRate",
    "gearbox",
    "outColor",
    "innerColor",
    "carAge",
    "environmentalStandard",
    "vehicleMileage",
    "driveMode",
    "zuowei",
    "displacement",
    "fuel",
)
