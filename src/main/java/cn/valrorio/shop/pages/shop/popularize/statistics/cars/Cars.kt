/*
 * Lists a store's cars with their share counts for today, this week and this month, loaded 20 per
 * page. Route params resolve the user and store, then page 1 is requested. Filter picks and search
 * edit state.param and call reload, which rebuilds the chips, requests page 1 again and scrolls to
 * the top. Scrolling near the end requests the next page. Each request takes a version number, and
 * only the newest response is applied. When embedded, a controller receives the same handlers and
 * a parent list state shares scrolling through a nested-scroll connection; PopularizeCarsFilterBar
 * draws the search box, filter buttons and chips.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.cars

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.ShopItem
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asLong
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PopularizeCar
import cn.valrorio.shop.services.PopularizeCondition
import cn.valrorio.shop.services.PopularizeListRequest
import cn.valrorio.shop.services.PopularizeSearchRequest
import cn.valrorio.shop.services.shopPopularizeCarService
import kotlinx.coroutines.launch

/**
 * Sent as pageSize with both search and list requests; page numbers start at 1.
 */
private const val POPULARIZE_CARS_PAGE_SIZE = 20

// Rows are keyed by the car's bill id.
internal fun stableKey(car: PopularizeCar): Any = car.sbId

// Filter choices before the first answer brings the store's own lists.
internal fun createDefaultCondition(): PopularizeCondition = PopularizeCondition(
    positive = listOf("今日由高到低排序", "本周由高到低排序", "本月由高到低排序"),
    brand = listOf("全部"),
    priceRate = listOf("不限", "4万以内", "4-6万", "6-9万", "9-20万", "20-31万", "31-42万", "42万以上"),
    cartype = listOf("两厢轿车", "三厢轿车", "SUV", "MPV", "跑车", "面包车/客车", "皮卡", "卡车货车")
)

/**
 * Cars of the store with their share views today, this week and this month. Params: userId,
 * storeId, shop, hidebtn, allData, hideFilter (the statistics page draws the filter bar itself
 * once it has scrolled past its header, and hands its controller and list state in).
 */
@Composable
fun ShopPopularizeStatisticsCarsPage(
    params: Map<String, Any?> = emptyMap(),
    controller: PopularizeCarsController? = null,
    listState: LazyListState? = null,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Holds the filters, the list, paging and the ids for the page's life; the handlers below
    // change its fields in place.
    val state = remember { PopularizeCarsState() }
    val scope = rememberCoroutineScope()
    // This page's own list; listState is the parent's and only reaches the nested-scroll
    // connection.
    val innerListState = rememberLazyListState()
    // Rebuilt when either list state changes, so the connection always links the current pair.
    val nestedScrollConnection = remember(listState, innerListState) {
        PopularizeNestedScrollConnection(listState, innerListState)
    }
    // allData is forwarded to both request kinds.
    val allData = params["allData"].asBoolean()
    // hideFilter only hides this page's bar; the handlers still work through the controller.
    val hideFilter = params["hideFilter"].asBoolean()

    // The version is bumped and isLoading set before launching, so a later call makes this one's
    // answer stale. isLoading also blocks the end-of-list loader until the answer lands.
    fun loadPage(page: Int) {
        val version = ++state.requestVersion
        state.isLoading = true
        scope.launch {
            // A non-blank trimmed search text uses the search request, which carries no brand,
            // price or type filter. Only with no search text are the filters sent.
            val search = state.searchText.trim()
            val data = if (search.isNotEmpty()) {
                shopPopularizeCarService.searchPopularizeCars(
                    PopularizeSearchRequest(state.currentUserId, state.currentStoreId, search, page, POPULARIZE_CARS_PAGE_SIZE, allData)
                )
            } else {
                // The brand placeholder 全部 is sent as an empty brandInfo; the sort text goes as
                // positive.
                shopPopularizeCarService.getPopularizeCars(
                    PopularizeListRequest(
                        userId = state.currentUserId,
                        storeId = state.currentStoreId,
                        brandInfo = if (state.param.brand == "全部") "" else state.param.brand,
                        positive = state.param.positive,
                        priceRate = state.param.priceRate,
                        cartype = state.param.cartype,
                        currentPage = page,
                        pageSize = POPULARIZE_CARS_PAGE_SIZE,
                        allData = allData
                    )
                )
            }
            // A newer request started meanwhile: its answer wins.
            if (version != state.requestVersion) return@launch
            // Flags are cleared only by the newest request, since stale answers return earlier.
            state.isLoading = false
            state.isRefreshing = false
            // On failure the list and pageIndex stay unchanged, so scrolling to the end again
            // retries the same page.
            if (data == null) {
                Uni.showToast("加载失败，请稍后重试")
                return@launch
            }
            // Page 1 replaces the list and later pages append; 20 cars plus a second page of 20
            // gives 40.
            state.billList = if (page == 1) data.bills else state.billList + data.bills
            // pageIndex records the last page applied, and the next page requested is pageIndex +
            // 1.
            state.param = state.param.copy(pageIndex = page)
            // Totals and paging flags always come from the answer.
            val received = data.condition
            // Empty option lists in the answer keep the previous choices, so the defaults stay
            // until the store's own lists arrive.
            state.condition = state.condition.copy(
                totals = received.totals,
                totalPages = received.totalPages,
                isLastPage = received.isLastPage,
                positive = received.positive.ifEmpty { state.condition.positive },
                brand = received.brand.ifEmpty { state.condition.brand },
                priceRate = received.priceRate.ifEmpty { state.condition.priceRate },
                cartype = received.cartype.ifEmpty { state.condition.cartype }
            )
        }
    }

    // Chips are built in a fixed order (brand, price, type), and a filter still at its default
    // gives no chip. The result goes to the controller too, so the overlay bar shows the same
    // chips.
    fun syncSelected() {
        val selected = mutableListOf<PopularizeSelectedItem>()
        if (state.param.brand != "全部") selected += PopularizeSelectedItem("brand", listOf(state.param.brand))
        if (state.param.priceRate != "不限") selected += PopularizeSelectedItem("priceRate", listOf(state.param.priceRate))
        if (state.param.cartype.isNotEmpty()) selected += PopularizeSelectedItem("cartype", state.param.cartype)
        state.selectedList = selected
        controller?.selectedList = selected
    }

    // Chips must be rebuilt before the request so they match the filters it sends; the scroll to
    // the top is launched separately from the load.
    fun reload() {
        syncSelected()
        loadPage(1)
        scope.launch { innerListState.scrollToItem(0) }
    }

    // Returns without a sheet when there are no options.
    fun pick(title: String, options: List<String>, onPick: (String) -> Unit) {
        if (options.isEmpty()) return
        // A tap index outside the options, as a dismissal may give, matches nothing, so no filter
        // changes and no reload happens.
        Uni.showActionSheet(options, title = title) { result ->
            options.getOrNull(result.tapIndex)?.let {
                onPick(it)
                reload()
            }
        }
    }

    // The car type is a single choice but travels as a one-item list.
    val onTypeClick = { pick("车型", state.condition.cartype) { state.param = state.param.copy(cartype = listOf(it)) } }
    // Brand sets both the brand text and a new brandInfo for it.
    val onBrandClick = {
        pick("品牌", state.condition.brand) { state.param = state.param.copy(brand = it, brandInfo = PopularizeBrandInfo(brand = it)) }
    }
    val onPriceClick = { pick("价格", state.condition.priceRate) { state.param = state.param.copy(priceRate = it) } }
    val onSortClick = { pick("排序", state.condition.positive) { state.param = state.param.copy(positive = it) } }
    // The text is stored in the state, the param and the controller before the reload. Submitting
    // empty text switches back to the filtered list request.
    val onSearchSubmit = { text: String ->
        state.searchText = text
        state.param = state.param.copy(search = text)
        controller?.searchText = text
        reload()
    }
    // The chip index is looked up in the current chips, and its type decides which filter returns
    // to its default. An index that matches no chip still reloads.
    val onRemoveSelected = { index: Int ->
        when (state.selectedList.getOrNull(index)?.type) {
            "brand" -> state.param = state.param.copy(brand = "全部", brandInfo = PopularizeBrandInfo())
            "priceRate" -> state.param = state.param.copy(priceRate = "不限")
            "cartype" -> state.param = state.param.copy(cartype = emptyList())
        }
        reload()
    }
    // Resets brand, price and type together but leaves the sort choice and search text as they
    // are.
    val onClearSelected = {
        state.param = state.param.copy(brand = "全部", brandInfo = PopularizeBrandInfo(), priceRate = "不限", cartype = emptyList())
        reload()
    }

    // The statistics page's overlay filter bar drives this page through its controller.
    LaunchedEffect(controller) {
        // Assigned once per controller instance; the handlers work on this composition's state.
        controller?.onTypeClick = onTypeClick
        controller?.onBrandClick = onBrandClick
        controller?.onPriceClick = onPriceClick
        controller?.onSortClick = onSortClick
        // Typing in the overlay bar only updates the controller's text; state.searchText changes
        // on submit.
        controller?.onSearchTextChange = { controller?.searchText = it }
        controller?.onSearchSubmit = onSearchSubmit
        controller?.onRemoveSelected = onRemoveSelected
        controller?.onClearSelected = onClearSelected
    }

    // Re-runs when the route's userId or storeId changes, resolving the ids again and reloading
    // page 1.
    LaunchedEffect(params["userId"], params["storeId"]) {
        val routeUserId = params["userId"].asLong()
        val routeStoreId = params["storeId"].asLong()
        val routeShop = params["shop"] as? Shop
        // Together with a non-empty list, this flag lets the end-of-list loader run.
        state.initialized = true
        // A positive route user id wins; otherwise the runtime user id is used.
        state.currentUserId = if (routeUserId > 0L) routeUserId else userService.runtimeUserId
        // The shop comes from a route Shop object, else a lookup by a positive store id, else the
        // current shop.
        state.shop = routeShop ?: if (routeStoreId > 0L) shopService.getShopById(routeStoreId) else shopService.getCurrentShop()
        // The store id comes from a positive route id, else the shop's storeId, else 0.
        state.currentStoreId = if (routeStoreId > 0L) routeStoreId else state.shop?.storeId?.toLong() ?: 0L
        loadPage(1)
    }

    // The count includes the footer item. With 20 cars there are 21 items, so this turns true once
    // index 19, the last car, is visible. An empty list gives 0 >= -1, which the loader's
    // non-empty check then stops.
    val reachedEnd by remember {
        derivedStateOf {
            val last = innerListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= innerListState.layoutInfo.totalItemsCount - 2
        }
    }
    // Keying on the list size lets it fire again after a page appends while the end is still in
    // view.
    LaunchedEffect(reachedEnd, state.billList.size) {
        // Loads the next page only when no request runs and the last answer did not mark the last
        // page.
        if (reachedEnd && state.initialized && !state.isLoading && !state.condition.isLastPage && state.billList.isNotEmpty()) {
            loadPage(state.param.pageIndex + 1)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        // The embedding page draws its own bar and drives this page through the controller.
        if (!hideFilter) {
            PopularizeCarsFilterBar(
                selectedList = state.selectedList,
                searchText = state.searchText,
                onSearchTextChange = { state.searchText = it },
                onSearch = onSearchSubmit,
                onKeyboardSearch = onSearchSubmit,
                onTypeClick = onTypeClick,
                onBrandClick = onBrandClick,
                onPriceClick = onPriceClick,
                onSortClick = onSortClick,
                onChipClose = onRemoveSelected,
                onChipReset = onClearSelected,
            )
        }
        // The nested-scroll connection lets scrolls of this list work together with the parent's
        // list state.
        LazyColumn(
            state = innerListState,
            modifier = Modifier.fillMaxWidth().weight(1f).nestedScroll(nestedScrollConnection)
        ) {
            // Joining the bill id with the index keeps keys unique even if a bill id repeats
            // across pages.
            itemsIndexed(state.billList, key = { index, item -> "${stableKey(item)}-$index" }) { _, item ->
                Column(modifier = Modifier.fillMaxWidth()) {
                    ShopItem(car = item.car)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp, bottom = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // The three counts sit spaced apart under each car.
                        PopularizeCountText("今日", item.popularize.today)
                        PopularizeCountText("本周", item.popularize.week)
                        PopularizeCountText("本月", item.popularize.month)
                    }
                }
            }
            // The footer checks loading first, then an empty list, then the last page; otherwise
            // it stays blank.
            item {
                Text(
                    text = when {
                        state.isLoading -> "加载中..."
                        state.billList.isEmpty() -> "暂无数据"
                        state.condition.isLastPage -> "没有更多了"
                        else -> ""
                    },
                    modifier = Modifier.fillMaxWidth().height(44.dp).padding(top = 14.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun PopularizeCountText(label: String, value: String) {
    // An empty count shows as 0.
    Text(
        text = "$label ${value.ifEmpty { "0" }}",
        color = colorResource(R.color.color_8B8B8B),
        fontSize = displayService.getFontSize(12f).sp,
    )
}

/**
 * Search box, the four filter buttons (car type, brand, price, sort) and a row of chosen filters;
 * a chip's tap removes it, 重置 removes them all.
 */
@Composable
fun PopularizeCarsFilterBar(
    selectedList: List<PopularizeSelectedItem>,
    searchText: String,
    onSearchTextChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onKeyboardSearch: (String) -> Unit,
    onTypeClick: () -> Unit,
    onBrandClick: () -> Unit,
    onPriceClick: () -> Unit,
    onSortClick: () -> Unit,
    onChipClose: (Int) -> Unit,
    onChipReset: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        // Both a keyboard submit and leaving the box call a search handler; this page passes
        // onSearchSubmit for both.
        SearchInputBar(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            placeholder = "搜索车型/车架号",
            text = searchText,
            onTextChange = onSearchTextChange,
            onTextSubmit = onKeyboardSearch,
            onTextBlur = onSearch,
        )
        // Four equal-width labels, each calling its own handler.
        Row(modifier = Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
            listOf("车型" to onTypeClick, "品牌" to onBrandClick, "价格" to onPriceClick, "排序" to onSortClick).forEach { (label, onClick) ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f).clickable { onClick() },
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The chip row appears only when at least one filter differs from its default.
        if (selectedList.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A chip shows its values joined by "/"; a tap passes the chip's index to the
                // removal handler.
                itemsIndexed(selectedList) { index, item ->
                    Text(
                        text = "${item.values.joinToString("/")} ×",
                        modifier = Modifier
                            .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                            .clickable { onChipClose(index) }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(12f).sp,
                    )
                }
                // The reset entry always follows the chips and clears every filter at once.
                item {
                    Text(
                        text = "重置",
                        modifier = Modifier.clickable { onChipReset() }.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(12f).sp,
                    )
                }
            }
        }
    }
}
