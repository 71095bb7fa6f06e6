/*
 * Lets the user pick shop cars to share, either as a standalone route page or as an embedded
 * component. The route page turns loose params into typed arguments. The component keeps a
 * ShareShopCarsState per store and status and loads pages through getShopCarList. A version
 * counter drops stale answers, and a derived end-of-list check triggers the next page. Selection
 * is matched by sbId and reported to the caller both as ShopCar models and as route maps.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.ShopItem
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.displayService
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.home.components.toRouteJson
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.services.getShopCarList
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val SHARE_SHOP_CARS_PAGE_SIZE = 20
private val shareShopCarsLogger = Logger("ShareShopCars")

// Route page: the car picker on its own, for the store and status in the params.
@Composable
fun ShopShareShopComponentsCarsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    Column(modifier = Modifier.fillMaxSize()) {
        NavBar(title = "选择车辆", onBackClick = onBack)
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // storeId may arrive as a number or a numeric string. For example, "123" gives 123,
            // while "abc" or a missing value gives 0. The status defaults to "库存".
            ShareShopCarsComponent(
                type = (params["type"] as? Number)?.toInt() ?: 0,
                storeID = (params["storeId"] as? Number)?.toLong() ?: params["storeId"]?.toString()?.toLongOrNull() ?: 0L,
                status = params["status"]?.toString() ?: "库存",
                route = params["route"]?.toString().orEmpty(),
                onNavigate = onNavigate,
            )
        }
    }
}

/**
 * Shop cars with a check box each, for choosing the cars to share. Pages of 20 load as the list
 * reaches its end; a search starts again from page 1 and keeps the chosen cars. Every change of
 * the chosen cars is reported through onListChange (and onListRawChange as route maps).
 */
@Composable
fun ShareShopCarsComponent(
    type: Int = 0,
    storeID: Long = 0L,
    status: String = "库存",
    route: String = "",
    params: ShopCarQueryParams = ShopCarQueryParams(),
    list: List<ShopCar> = emptyList(),
    onParamsChange: (ShopCarQueryParams) -> Unit = {},
    onListChange: (List<ShopCar>) -> Unit = {},
    onListRawChange: (List<Map<String, Any>>) -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // The state is rebuilt only when storeID or status changes. Later changes to the params or
    // list arguments are read only here, so they do not reset it.
    val state = remember(storeID, status) {
        ShareShopCarsState().apply {
            this.params = params
            searchText = params.search
            selectedCars = list
        }
    }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // The loading flag keeps a single load in flight. Page 1 replaces the list and any other page
    // appends to it.
    fun loadPage(page: Int) {
        if (state.loading) return
        state.loading = true
        // Each load takes a new version number. An answer is applied only if no newer load or
        // search has bumped the counter since.
        val version = ++state.requestVersion
        scope.launch {
            // The shop is resolved once and cached in state, so later pages skip that lookup.
            val shop = state.shop ?: resolveShop(storeID).also { state.shop = it }
            // Uses the resolved shop's storeId when it exists, and falls back to the passed
            // storeID otherwise.
            val result = getShopCarList(shop?.storeId?.toLong() ?: storeID, status, state.params, page, SHARE_SHOP_CARS_PAGE_SIZE, shareShopCarsLogger)
            // A newer request (a search) has started meanwhile: this answer is dropped.
            if (version != state.requestVersion) return@launch
            val items = result.list.map { ShareShopCarItem(it, it.shareRaw()) }
            state.cars = if (page == 1) items else state.cars + items
            state.pageIndex = page
            // Only totals and isLastPage come from the result; the other fields of condition are
            // kept as they were.
            state.condition = state.condition.copy(totals = result.condition.totals, isLastPage = result.condition.isLastPage)
            state.loading = false
            state.initialized = true
        }
    }

    fun updateSelected(cars: List<ShopCar>) {
        state.selectedCars = cars
        onListChange(cars)
        // Each raw map is taken from the loaded list for the same sbId. Otherwise it is built from
        // the car itself, so cars chosen before a search still get a map.
        onListRawChange(cars.map { car -> state.cars.firstOrNull { it.car.sbId == car.sbId }?.raw ?: car.shareRaw() })
    }

    fun search(text: String) {
        state.searchText = text
        state.params = state.params.copy(search = text, pageIndex = 1)
        onParamsChange(state.params)
        // Loading must be cleared before loadPage, which returns early while a load is in flight.
        // The version bump ensures the interrupted load's answer is dropped.
        state.loading = false
        state.requestVersion++
        loadPage(1)
        scope.launch { scrollListToTop(listState) }
    }

    // Loads the first page only for a state that has not loaded yet, which includes the fresh
    // state created after a store or status change.
    LaunchedEffect(state) {
        if (!state.initialized) loadPage(1)
    }
    val reachedEnd by remember {
        derivedStateOf {
            // This is true when the last visible index reaches totalItemsCount minus 2. For
            // example, 20 cars plus the footer make 21 items, so it turns true at index 19. An
            // empty list also gives true (0 >= -2), but that is gated by initialized below.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 2
        }
    }
    // Also keyed on cars.size, so if the list is still at its end after a page is appended, the
    // next page is requested.
    LaunchedEffect(reachedEnd, state.cars.size) {
        if (reachedEnd && state.initialized && !state.loading && !state.condition.isLastPage) {
            loadPage(state.pageIndex + 1)
        }
    }

    // True only when every loaded car's sbId is among the chosen cars; it is false for an empty
    // list.
    val allSelected = state.cars.isNotEmpty() && state.cars.all { item -> state.selectedCars.any { it.sbId == item.car.sbId } }
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Row(
            modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SearchInputBar(
                modifier = Modifier.weight(1f),
                placeholder = "搜索车型/车架号",
                text = state.searchText,
                onTextSubmit = { search(it) },
            )
            // When adding, cars that are already chosen are filtered out, so select-all never
            // creates duplicate sbIds.
            Row(
                modifier = Modifier.padding(start = 10.dp).clickable {
                    // Select all adds the loaded cars to the chosen ones; again takes them out.
                    updateSelected(
                        if (allSelected) state.selectedCars.filter { car -> state.cars.none { it.car.sbId == car.sbId } }
                        else state.selectedCars + state.cars.map { it.car }.filter { car -> state.selectedCars.none { it.sbId == car.sbId } }
                    )
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(if (allSelected) R.drawable.toggle_check else R.drawable.toggle_bg),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                // The count covers all chosen cars, including ones not in the currently loaded
                // list.
                Text(
                    text = "全选(${state.selectedCars.size})",
                    modifier = Modifier.padding(start = 4.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(14f).sp,
                )
            }
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The key joins sbId and position, for example "88-3", so a car that appears on two
            // pages still gets a unique key.
            itemsIndexed(state.cars, key = { index, item -> "${item.car.sbId}-$index" }) { _, item ->
                val selected = state.selectedCars.any { it.sbId == item.car.sbId }
                Row(
                    modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                        contentDescription = null,
                        modifier = Modifier.padding(start = 10.dp).size(18.dp),
                    )
                    Box(modifier = Modifier.weight(1f)) {
                        // A tap toggles this row's car by sbId, based on the selected value
                        // computed for this row.
                        ShopItem(
                            car = item.car,
                            status = status,
                            fuzzyPriceType = type,
                            isMultiple = true,
                            showCheckbox = true,
                            onClick = { car ->
                                updateSelected(
                                    if (selected) state.selectedCars.filter { it.sbId != car.sbId } else state.selectedCars + car
                                )
                            },
                        )
                    }
                }
            }
            // The footer is a list item too, which is why the end check compares against
            // totalItemsCount minus 2 rather than minus 1.
            item {
                Text(
                    text = when {
                        // The order decides the text: loading wins, then an empty list, then the
                        // last page, and the text is blank otherwise.
                        state.loading -> "加载中..."
                        state.cars.isEmpty() -> "暂无车辆"
                        state.condition.isLastPage -> "没有更多了"
                        else -> ""
                    },
                    modifier = Modifier.fillMaxWidth().height(44.dp).padding(top = 14.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
    }
}

// The car as the route map the share pages read (the same fields as the home list sends).
private fun ShopCar.shareRaw(): Map<String, Any> {
    val json = JSONObject(toRouteJson())
    // Values keep their org.json types, so nested objects stay JSONObject or JSONArray and JSON
    // null stays JSONObject.NULL.
    return json.keys().asSequence().associateWith { json.get(it) }
}
