package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.userService
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item.preloadCitywideCarItemResources
import cn.valrorio.discover.services.CitywideCarParam
import cn.valrorio.discover.services.asMap
import kotlinx.coroutines.launch

// The citywide cars page: search header, selector bar, selected tags and the refreshable car list.
@Composable
fun CitywideCars(
    parentId: String = "",
    returnShakeSignal: Long = 0L,
    routeParam: Map<String, Any?>? = null,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
    onCarClick: (Map<String, Any?>) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keeps half a viewport of items composed ahead of and behind the visible area, so scrolling
    // in either direction finds rows ready.
    val cacheWindow = remember { LazyLayoutCacheWindow(0.5f, 0.5f) }
    // State and scroll position kept from the last time the page was left
    val savedPair = remember { CitywideCarsReturnCache.restore() }
    // When nothing was cached, savedState is null and every state below falls back to its default.
    val savedState = savedPair.first
    // The saved layout is the first visible item index and its scroll offset, used to put the list
    // back where it was.
    val savedLayout = savedPair.second
    val listState = rememberLazyListState(
        cacheWindow = cacheWindow,
        initialFirstVisibleItemIndex = savedLayout.first,
        initialFirstVisibleItemScrollOffset = savedLayout.second
    )
    val lastMatchParamKey = remember {
        mutableStateOf(savedState?.lastMatchParamKey ?: "")
    }
    // A restored data source is reused as is, so pages already loaded are not fetched again on
    // return.
    val smoothList = remember(savedState) {
        savedState?.smoothList ?: SmoothPagedListDataSource(
            pageSize = 10,
            isSmooth = true,
            isIgnoreChange = true
        ) { pageNum, pageSize, sourceInstance ->
            loadSmoothPage(pageNum, pageSize, sourceInstance)
        }
    }
    val param = remember { mutableStateOf(savedState?.param ?: defaultCitywideParam()) }
    // Paging always restarts at page 1, even if the restored param holds a later page.
    val pagingParam = remember { mutableStateOf((savedState?.param ?: defaultCitywideParam()).copy(page = 1)) }
    val dataList = remember { mutableStateOf(savedState?.dataList ?: emptyList()) }
    val condition = remember { mutableStateOf(savedState?.condition ?: emptyMap()) }
    val isLoading = remember { mutableStateOf(false) }
    val pendingReloadParam = remember { mutableStateOf<CitywideCarParam?>(null) }
    val suppressNextSearchBlur = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val noCars = remember { mutableStateOf(savedState?.noCars ?: false) }
    val showToTop = remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    // True when state was restored, which stops the fallback branch below from reloading a list
    // that is already shown.
    val hasInitialLoaded = remember { mutableStateOf(savedState != null) }
    val lastRouteBrandKey = remember { mutableStateOf(savedState?.lastRouteBrandKey ?: "") }
    val lastY = remember { mutableLongStateOf(savedState?.lastY ?: 0L) }
    val pendingShakeKey = remember { mutableStateOf(savedState?.pendingShakeKey ?: "") }
    // Seeded from the saved pending key, so a shake still waiting when the page was left can run
    // on return.
    val returningShakeKey = remember { mutableStateOf(savedState?.pendingShakeKey ?: "") }
    val consumedReturnShakeTick = remember { mutableLongStateOf(0L) }
    val returnShakeRunning = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val pendingReloadTick = remember { mutableLongStateOf(0L) }
    // This is read on each recomposition, but the effect below is keyed on Unit and keeps the
    // value from the first composition.
    val funcAuth = userService.user.identity.status == "已实名" || userService.user.hideTrade
    val selected = remember(param.value) { selectedItems(param.value) }

    // Keyed on Unit, so it is set up once when the page enters composition and disposed when it
    // leaves.
    DisposableEffect(Unit) {
        observeCarsDisposal(
            scope, lastMatchParamKey, hasInitialLoaded, lastRouteBrandKey, param, dataList, noCars,
            smoothList, isLoading, pendingReloadParam, pagingParam, condition, funcAuth,
            pendingReloadTick, searchText, listState, lastY, pendingShakeKey
        )
    }

    // The route's customer param wins over its brand list, and the brand list wins over the first
    // plain load. Each branch returns, so one route change starts at most one load.
    LaunchedEffect(routeParam) {
        val routeCustomerParam = routeParam?.get("customer").asMap()
        if (routeCustomerParam != null) {
            matchCars(
                scope, lastMatchParamKey, hasInitialLoaded, lastRouteBrandKey, param, dataList, noCars,
                smoothList, isLoading, pendingReloadParam, pagingParam, condition, funcAuth, routeCustomerParam
            )
            return@LaunchedEffect
        }
        val routeBrandList = routeBrandList(routeParam)
        if (routeBrandList.isNotEmpty()) {
            val brandKey = brandListKey(routeBrandList)
            // The same brand selection arriving again does not reload. A new one replaces the
            // brands, resets to page 1 and clears the search text.
            if (brandKey != lastRouteBrandKey.value) {
                lastRouteBrandKey.value = brandKey
                val nextParam = param.value.copy(brandList = routeBrandList, page = 1, search = "")
                param.value = nextParam
                hasInitialLoaded.value = true
                loadData(
                    smoothList, param, isLoading, pendingReloadParam, pagingParam, dataList, noCars,
                    condition, funcAuth, scope, "reload", nextParam
                )
                return@LaunchedEffect
            }
        }
        // Runs once, only when neither branch above loaded and nothing was restored.
        if (!hasInitialLoaded.value) {
            hasInitialLoaded.value = true
            loadData(
                smoothList, param, isLoading, pendingReloadParam, pagingParam, dataList, noCars,
                condition, funcAuth, scope, "reload", param.value
            )
        }
    }

    LaunchedEffect(context) {
        preloadCitywideCarItemResources(context)
    }

    LaunchedEffect(returnShakeSignal) {
        // Zero means no signal. Each new positive value reruns this effect and triggers one shake.
        if (returnShakeSignal > 0L) {
            triggerReturnShake(
                returnShakeSignal, pendingShakeKey, returnShakeRunning, consumedReturnShakeTick, returningShakeKey
            )
        }
    }

    LaunchedEffect(listState) {
        // The flow emits when either the index or the offset changes, but only the offset within
        // the first visible item is stored in lastY.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { pair ->
                lastY.longValue = pair.second.toLong()
            }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(citywideCarsThemeColor("#F0F0F0")),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CitywideSearchHeader(
            location = param.value.location,
            search = param.value.search,
            onLocation = { openLocation(onNavigate, funcAuth, param) },
            onSearchChange = { value -> param.value = param.value.copy(search = value) },
            onSearchSubmit = { text ->
                submitSearch(
                    suppressNextSearchBlur, scope, param, hasInitialLoaded, smoothList, isLoading,
                    pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, text
                )
            },
            onSearchBlur = { text ->
                blurSearch(
                    suppressNextSearchBlur, scope, param, hasInitialLoaded, smoothList, isLoading,
                    pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, text
                )
            }
        )
        CitywideSelectorBar(
            onCartype = { openCartype(onNavigate, funcAuth, condition, param) },
            onBrand = { openBrand(onNavigate, funcAuth, param) },
            onCartypeAction = { openCartype(onNavigate, funcAuth, condition, param) },
            onBrandAction = { openBrand(onNavigate, funcAuth, param) }
        )
        if (selected.isNotEmpty()) {
            CitywideSelectedTags(
                selected = selected,
                onRemove = { key ->
                    removeSelected(
                        scope, param, smoothList, isLoading, pendingReloadParam, pagingParam, dataList,
                        noCars, condition, funcAuth, key
                    )
                },
                onClear = {
                    clearSelected(
                        scope, param, smoothList, isLoading, pendingReloadParam, pagingParam, dataList,
                        noCars, condition, funcAuth
                    )
                }
            )
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            Refresher(
                isRefreshing.value,
                {
                    refreshCars(
                        scope, isLoading, isRefreshing, param, smoothList, pendingReloadParam, pagingParam,
                        dataList, noCars, condition, funcAuth
                    )
                },
                modifier = Modifier.fillMaxSize()
            ) {
                carsBoxContent(
                    smoothList, funcAuth, listState, pagingParam, condition, dataList, noCars,
                    returnShakeSignal, returningShakeKey, consumedReturnShakeTick, returnShakeRunning,
                    pendingShakeKey, onNavigate, onCarClick, param, searchText, lastRouteBrandKey,
                    lastMatchParamKey, lastY, pendingReloadTick
                )
            }
            // The loading state covers the area only when the list is empty, so a reload over
            // existing cars keeps them visible.
            if (isLoading.value && dataList.value.isEmpty()) {
                CitywideLoadingState()
            }
            // Shown once the first item has scrolled fully out of view. An offset inside item 0
            // does not count.
            if (showToTop.value) {
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(bottom = 50.dp, end = 20.dp)
                        .size(40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .clickable {
                            // Jumps straight to the top without animation.
                            scope.launch { listState.scrollToItem(0) }
                        }
                )
            }
        }
    }
}
