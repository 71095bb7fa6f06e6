package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PAGE_SIZE = 20
private const val STATUS_SCORE = "score"
private val neutralScoreFilterValues = setOf("不限", "全部")

@Composable
fun ShopManageScoreCarsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // A fixed key means every instance of this page reads and writes the same cache entry.
    val cacheKey = "global_score_cars"
    // Scroll is cached as Long pairs and narrowed back to Int for the list state.
    val initialScroll = remember { ScoreCarsCache.getScroll(cacheKey) }
    val listState = rememberLazyListState(
        initialScroll.first.toInt(),
        initialScroll.second.toInt(),
    )
    // State is rebuilt from the shared cache. When cached data exists it is marked initialized, so
    // the first-launch effect skips the full reset load and keeps the restored list, page index
    // and scroll.
    val uiState = remember {
        ScoreCarsState().apply {
            val cachedParams = ScoreCarsCache.getParams(key = cacheKey)
            if (cachedParams != null) {
                this.params = cachedParams
                this.searchText = cachedParams.search
            }
            val cachedData = ScoreCarsCache.getData(key = cacheKey)
            if (cachedData != null) {
                cars = cachedData.cars
                condition = cachedData.condition
                pageIndex = cachedData.pageIndex
                lastPage = cachedData.lastPage
                initialized = true
            }
        }
    }
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("ScoreCarsPage") }
    // The status suffix keeps these selection keys apart from other car lists, for example
    // "cars.marketsscore" rather than "cars.markets".
    val selectionKeyMarkets = remember { "cars.markets$STATUS_SCORE" }
    val selectionKeyBrand = remember { "cars.brand$STATUS_SCORE" }
    val selectionKeyCarport = remember { "cars.carport$STATUS_SCORE" }
    val selectionKeySort = remember { "cars.sort$STATUS_SCORE" }
    val selectionKeyFilter = remember { "cars.filter$STATUS_SCORE" }

    // derivedStateOf recomposes only when the boolean flips, not on every scroll frame.
    val showToTop by remember {
        derivedStateOf { computeShowToTop(listState) }
    }
    val shouldLoadMore by remember {
        derivedStateOf { computeShouldLoadMore(listState) }
    }

    LaunchedEffect(Unit) {
        // The shop is loaded off the main thread before any page load, so the first request runs
        // after the shop is set and uiState.shop is already filled in.
        val shop = withContext(Dispatchers.IO) { loadShop() }
        uiState.shop = shop
        if (!uiState.initialized) {
            // Route params may be nested under "param"; fall back to the top-level map.
            val baseParams = asMap(params["param"])?.let { toQueryParams(it) } ?: toQueryParams(params)
            // Route params apply only while params still equal the defaults, so filters restored
            // from the cache win over the ones the page was opened with.
            if (uiState.params == ShopCarQueryParams()) {
                uiState.params = baseParams
                uiState.searchText = baseParams.search
                ScoreCarsCache.setParams(key = cacheKey, params = uiState.params)
            }
            refreshSelectedList(uiState)
            uiState.initialized = true
            loadPage(uiState, scope, cacheKey, logger, reset = true)
        } else {
            refreshSelectedList(uiState)
            // The flag is cleared before loading, so a refresh requested while away runs once on
            // return.
            if (uiState.pendingRefresh) {
                uiState.pendingRefresh = false
                loadPage(uiState, scope, cacheKey, logger, reset = true)
            }
        }
    }

    // Keyed on the boolean, so the effect restarts and loads one more page each time it turns
    // true, not repeatedly while it stays true.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            loadPage(uiState, scope, cacheKey, logger, reset = false)
        }
    }

    // snapshotFlow emits only when the visible index or offset changes. Each change is written to
    // the cache so that returning to the page restores the position.
    LaunchedEffect(listState) {
        snapshotFlow { visibleItemRange(listState) }
            .collect { (index, offset) ->
                ScoreCarsCache.setScroll(
                    key = cacheKey,
                    index = index.toLong(),
                    offset = offset.toLong(),
                )
            }
    }

    LaunchedEffect(listState) {
        snapshotFlow { prefetchRange(listState) }
            .collect { }
    }

        // The effect scope is passed in so observeScoreCars can register the dispose callback that
        // DisposableEffect must return.
        DisposableEffect(Unit) {
            observeScoreCars(
                selectionKeyMarkets = selectionKeyMarkets,
                selectionKeyBrand = selectionKeyBrand,
                selectionKeyCarport = selectionKeyCarport,
                selectionKeySort = selectionKeySort,
                selectionKeyFilter = selectionKeyFilter,
                state = uiState,
                cacheKey = cacheKey,
                scope = scope,
                listState = listState,
                logger = logger,
                effect = this,
            )
        }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "店铺车辆",
            showBack = false,
            onBackClick = onBack,
        )

        val filterCondition = uiState.condition
        // Rebuilt from params on every recomposition, so the bar always matches the current query.
        val selectedList = toSelectedItems(uiState.params)
        ScoreCarsFilterBar(
            isMarket = uiState.shop?.market == true,
            condition = filterCondition,
            selected = selectedList,
            searchText = uiState.searchText,
            onSearchChanged = { onSearchChanged(uiState, it) },
            onSelectionChanged = {
                onSelectionChanged(
                    state = uiState,
                    cacheKey = cacheKey,
                    scope = scope,
                    list = listState,
                    logger = logger,
                    keepState = it,
                )
            },
            onFilterChanged = {
                onFilterChanged(
                    state = uiState,
                    cacheKey = cacheKey,
                    scope = scope,
                    list = listState,
                    logger = logger,
                    keepState = it,
                )
            },
            onOpenMarkets = {
                openMarketsScore(
                    onNavigate = onNavigate,
                    selectionKeyMarkets = selectionKeyMarkets,
                    state = uiState,
                )
            },
            onOpenBrand = {
                openBrandScore(
                    onNavigate = onNavigate,
                    selectionKeyBrand = selectionKeyBrand,
                    state = uiState,
                )
            },
            onOpenCarport = {
                openCarportScore(
                    onNavigate = onNavigate,
                    state = uiState,
                    selectionKeyCarport = selectionKeyCarport,
                )
            },
            onOpenSort = {
                openSortScore(
                    onNavigate = onNavigate,
                    selectionKeySort = selectionKeySort,
                    state = uiState,
                )
            },
            onOpenFilter = {
                openFilterScore(
                    onNavigate = onNavigate,
                    selectionKeyFilter = selectionKeyFilter,
                    state = uiState,
                )
            },
            onClearFilter = { clearFilterScore(onNavigate, selectionKeyFilter, uiState) },
            onListIndexChanged = {
                onListIndexChanged(
                    state = uiState,
                    cacheKey = cacheKey,
                    scope = scope,
                    list = listState,
                    logger = logger,
                    listIndex = it,
                )
            },
            onRefresh = {
                onRefresh(
                    state = uiState,
                    cacheKey = cacheKey,
                    scope = scope,
                    list = listState,
                    logger = logger,
                )
            },
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart,
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_F0F0F0)),
                state = listState,
            ) {
                buildScoreCarsList(
                    state = uiState,
                    onNavigate = onNavigate,
                    scope = scope,
                    logger = logger,
                    cacheKey = cacheKey,
                    listScope = this,
                )
            }

            if (showToTop) {
                val imgPainter = painterResource(R.drawable.totop)
                val interactionSource = remember { MutableInteractionSource() }
                // Keyed on scope and list state, so the click lambda stays the same object across
                // recompositions.
                val onToTopClick = remember(scope, listState) { { scrollToTop(scope, listState) } }
                Image(
                    painter = imgPainter,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 80.dp)
                        .size(45.dp)
                        .clip(RoundedCornerShape(45.dp))
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onToTopClick,
                        ),
                )
            }
        }
    }
}
