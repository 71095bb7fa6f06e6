package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.wholesaleService
import kotlinx.coroutines.launch

@Composable
fun WholesalePublishedScreen(
    query: Map<String, Any>,
    onFinish: () -> Unit,
    navigate: (String, Map<String, Any>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val scrollState = rememberScrollState()
    val isLoading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val isLastPage = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isRequesting = remember { mutableStateOf(false) }
    // -1 means no reach-end load has fired yet; onReachEnd only loads once the first visible index
    // moves past the stored value, so one scroll position cannot request the same next page twice.
    val lastReachEndIndex = remember { mutableIntStateOf(-1) }
    val pendingReloadParam = remember { mutableStateOf<PublishedParam?>(null) }
    val param = remember { mutableStateOf(readPublishedParam(query, getProperty("父位置", "['全国']"))) }
    val condition = remember { mutableStateOf(PublishedCondition()) }
    val list = remember { mutableStateOf(listOf<PublishedCarRow>()) }

    suspend fun ensureCondition() {
        // The condition loads once: a non-empty id counts as loaded, and later calls return
        // without fetching again.
        if (condition.value.id.isNotEmpty()) return
        condition.value = loadWholesalePublishedCondition()
    }

    // Scrolls back to the top (when there is something to scroll) and loads the first page again.
    fun reload(nextParam: PublishedParam = param.value) {
        scope.launch {
            if (list.value.isNotEmpty()) {
                listState.scrollToItem(0)
            }
            // The page is forced to 1 whatever page nextParam carried, so a reload never continues
            // from a later page.
            loadData("reload", nextParam.copy(page = 1))
        }
    }

    fun applyFilter(result: PublishedFilterResult) {
        // Location falls back from the filter result to the current location, and then to "全国"
        // when both are blank.
        val location = result.location.ifBlank { param.value.location.ifBlank { "全国" } }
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
        // An unchanged filter returns here, so it triggers neither a location update nor a reload.
        if (nextParam == param.value) return
        // Keep the service-wide location in sync when the filter changed it.
        if (location != param.value.location) {
            // Province and city both get the same location value.
            wholesaleService.setLocation(mapOf("province" to location, "city" to location))
        }
        param.value = nextParam
        reload(nextParam)
    }

    fun openLocation() {
        Uni.hideKeyboard()
        EventUtil.consumeSticky("published.location")
        val current = param.value.location.ifBlank { "全国" }
        navigateChild("pages/common/location/location", mapOf("event" to "published.location", "retainEvent" to true, "location" to mapOf("province" to current, "city" to current)))
    }

    fun openBrand() {
        Uni.hideKeyboard()
        EventUtil.consumeSticky("published.brand")
        val brand = param.value.brand.firstOrNull()
        navigateChild("pages/common/carsystem/carsystem", mapOf("level" to 2, "event" to "published.brand", "carBrandId" to (brand?.carBrandId ?: ""), "carSeriesId" to (brand?.carSeriesId ?: "")))
    }

    fun openFilter(focus: String = "") {
        Uni.hideKeyboard()
        EventUtil.consumeSticky("published.filter")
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
        // With nothing selected, the selector opens with "不限" as its value.
        val selected = param.value.environmentalStandard.firstOrNull().orEmpty().ifBlank { "不限" }
        navigateChild("pages/book/common/search_selector/search_selector", mapOf("title" to "选择排放标准", "list" to environmentalStandardList, "value" to selected, "event" to "published.environmentalStandard"))
    }

    fun submitSearch(keyword: String) {
        // A submitted search drops every selected filter and keeps only the trimmed keyword.
        val nextParam = param.value.clearSelected().copy(sosoValue = keyword.trim(), page = 1)
        param.value = nextParam
        reload(nextParam)
        Uni.hideKeyboard()
    }

    fun blurSearch(keyword: String) {
        // A non-blank keyword stays as it is on blur, and only submitting searches it. A blank one
        // clears the keyword and selections and reloads.
        if (keyword.trim().isNotEmpty()) return
        val nextParam = param.value.clearSelected().copy(sosoValue = "", page = 1)
        param.value = nextParam
        reload(nextParam)
    }

    fun removeSelected(type: String) {
        // Removing one selection also clears the search keyword.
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
        navigateChild("pages/discover/wholesale/wholesale_info/wholesale_info", mapOf("id" to row.id, "car" to row.raw, "from" to "全国批发", "published" to "published", "sendCar" to false))
    }

    // Runs again whenever query changes, rebuilding param from it. The condition is still fetched
    // only the first time.
    LaunchedEffect(query) {
        val nextParam = readPublishedParam(query, getProperty("父位置", "['全国']"))
        param.value = nextParam
        ensureCondition()
    }

    ObservePublishedLoadedList(
        list = list,
        listState = listState,
        isLastPage = isLastPage,
        pendingReloadParam = pendingReloadParam,
        lastReachEndIndex = lastReachEndIndex,
    ) {
        scope.launch {
            // This path writes the advanced page back into param and resets rn to DEFAULT_RN, so
            // the next load counts from it.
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
        val statusBarHeight = with(BaseApp.appActivity) { Uni.getStatusBarHeightDp() }
        // Combined height of the overlaid header. For example, a 24dp status bar gives 24 + 50 +
        // 80 + 40 = 194dp. The list is padded by this height so its first row starts below the
        // header.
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

            Box(modifier = Modifier.fillMaxWidth()) {
                // onDragEnd does nothing until rows exist and the first visible index is at least
                // 2. onReachEnd skips while a page is loading, after the last page, while page is
                // still 1 (the observer above fetches that step), and when the first visible index
                // has not passed lastReachEndIndex.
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
                        scope.launch {
                            // nextParam here is not stored into param, so param.value.page stays
                            // where it was after this load.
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

                // Placed after the list in the same Box, so it is drawn on top of the scrolled
                // rows.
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
