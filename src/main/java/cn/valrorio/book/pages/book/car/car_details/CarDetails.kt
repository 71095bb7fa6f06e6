/*
 * Shows a car model's image, VIN, rate line and grouped configuration parameters. They load for
 * the carId carried by the route, or for the carId found from the VIN when only a VIN is given.
 * The route or an event payload becomes a CarDetailsState through readInitialState, held in one
 * MutableState that loadCarDetails fills in and the UI and actions read. The parameter groups are
 * flattened into header, item and footer rows for the right list, which a left list of group names
 * tracks and scrolls. navigateIfCar opens the VIN keyboard instead of a route when no car is held,
 * and a verified VIN replaces the state with a fresh lookup.
 */
package cn.valrorio.book.pages.book.car.car_details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.Vin
import cn.valrorio.common.components.VinController
import cn.valrorio.common.services.vinService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * 页面：车型详情
 *
 * 路由带入 vin 与 car（carId / carSystem ...），按 carId 查询车型的图片与配置参数。
 */
@Composable
fun BookCarCarDetailsCarDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // The page's state lives in this one MutableState so loadCarDetails, the reset events and the
    // VIN result can each replace it; remember runs readInitialState only on first composition.
    val pageState = remember { mutableStateOf(readInitialState(params)) }
    val vinController = remember { VinController() }
    val showVinKeyboard = remember { mutableStateOf(false) }
    val activeGroup = remember { mutableIntStateOf(0) }
    // The same flag is handed to the scroll collector and to animateRightListToGroup, so both see
    // one value while a left-list click scrolls the right list.
    val syncingFromLeftSelect = remember { mutableStateOf(false) }
    val rightListState = rememberLazyListState()
    val shareDrawerController = remember { ShareDrawerController() }
    // Null hides the count in the bottom row; it stays null while no car is held.
    val matchCount = remember { mutableStateOf<Int?>(null) }
    val state = pageState.value
    val groups = state.params
    // Each group gives a header row, one row per parameter and a footer row; groups of 2 and 3
    // parameters give header0, item0.0, item0.1, footer0, header1, item1.0, item1.1, item1.2,
    // footer1.
    val rows = groups.flatMapIndexed { groupIndex, group ->
        listOf(CarParamPanelHeaderRow(groupIndex, group.name)) +
            group.contents.mapIndexed { itemIndex, item -> CarParamPanelItemRow(groupIndex, itemIndex, item) } +
            CarParamPanelFooterRow(groupIndex)
    }
    // Indices of the header rows in group order; for the example above this is [0, 4], so a click
    // on group 1 scrolls the right list to row 4.
    val groupStartRows = rows.indices.filter { rows[it] is CarParamPanelHeaderRow }

    // Restarts whenever the VIN or carId changes; the count reads pageState.value rather than the
    // captured state, so it sees a carId that loadCarDetails has just resolved.
    LaunchedEffect(state.vin, state.car.carId) {
        loadCarDetails(pageState)
        // The cars of the same series on offer, counted once the car (and so its series) is known.
        matchCount.value = if (pageState.value.hasCar) loadMatchCount(pageState.value) else null
    }
    LaunchedEffect(rows) {
        // Emits the group index of the first visible right-list row, or null past the end, and
        // snapshotFlow emits only when that value changes.
        snapshotFlow { rows.getOrNull(rightListState.firstVisibleItemIndex)?.groupIndex }
            .collect(CarDetailsParamsCollector(groups, { activeGroup.intValue = it }, syncingFromLeftSelect))
    }
    DisposableEffect(Unit) {
        vinService.bindNavigator(onNavigate)
        VinNavigatorDisposable()
    }
    DisposableEffect(Unit) {
        // A query record picked elsewhere resets the page to that car.
        val onReset: (Any?) -> Unit = { payload -> asRecord(payload)?.let { pageState.value = readInitialState(it) } }
        SubscriptionDisposable(
            historySubscriptionId = EventUtil.on("book-car-details.history-result", onReset),
            subscriptionId = EventUtil.on("car-details.reset", onReset)
        )
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_FFFFFF))) {
            // The right text is empty without a car; the share reads pageState.value at click
            // time, not the state captured in this composition.
            NavBar(title = state.car.displayTitle, rightText = if (state.hasCar) "分享" else "", onBackClick = onBack, onRightClick = {
                scope.launch { openCarDetailsShare(pageState.value, shareDrawerController, scope) }
            })
            state.searchCar.images.firstOrNull()?.let { image ->
                AsyncImage(model = image, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(200.dp))
            }
            if (state.vin.isNotBlank()) Text(text = "VIN：${state.vin}", fontSize = 14.sp, modifier = Modifier.padding(12.dp, 8.dp))
            Text(text = "${state.rate.content}（${state.rate.percent}%）", fontSize = 12.sp,
                color = colorResource(id = R.color.color_999999), modifier = Modifier.padding(horizontal = 12.dp))
            Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(modifier = Modifier.width(96.dp).fillMaxHeight().background(colorResource(id = R.color.color_F5F5F5))) {
                    itemsIndexed(groups) { index, group ->
                        Text(
                            text = group.name,
                            fontSize = 13.sp,
                            fontWeight = if (index == activeGroup.intValue) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.fillMaxWidth().clickable {
                                scope.launch {
                                    animateRightListToGroup(rightListState, groupStartRows, index, { activeGroup.intValue = it }, syncingFromLeftSelect)
                                }
                            }.padding(10.dp)
                        )
                    }
                }
                LazyColumn(state = rightListState, modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // Each row supplies its own key, and LazyColumn requires these keys to be
                    // unique across the whole list.
                    items(rows, key = { it.key }) { row ->
                        when (row) {
                            is CarParamPanelHeaderRow -> Text(text = row.title, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(12.dp, 8.dp))
                            is CarParamPanelItemRow -> Row(modifier = Modifier.padding(12.dp, 4.dp)) {
                                Text(text = row.item.name, fontSize = 13.sp, color = colorResource(id = R.color.color_999999), modifier = Modifier.width(110.dp))
                                Text(text = row.item.value, fontSize = 13.sp, color = colorResource(id = R.color.color_333333))
                            }
                            is CarParamPanelFooterRow -> Spacer(modifier = Modifier.height(8.dp))
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                matchCount.value?.let { Text(text = "${it}辆", modifier = Modifier.padding(vertical = 8.dp)) }
                Text(text = "批发车源", modifier = Modifier.weight(1f).clickable {
                    scope.launch { navigateToWholesale(pageState, onNavigate, vinController, showVinKeyboard) }
                }.padding(8.dp))
                Text(text = "同城车源", modifier = Modifier.weight(1f).clickable {
                    scope.launch { navigateToCitywide(pageState, onNavigate, vinController, showVinKeyboard) }
                }.padding(8.dp))
            }
        }
        // Without a car the VIN keyboard opens; the VIN entered is looked up anew.
        Vin(
            controller = vinController,
            visible = showVinKeyboard.value,
            value = state.vin,
            onVisibleChange = { showVinKeyboard.value = it },
            onResult = { result ->
                // A VIN the server does not take is not looked up.
                scope.launch {
                    // A verified VIN replaces the whole state and drops the previous car, so the
                    // load effect runs for the new VIN; an unverified one leaves the page as it is
                    // and shows a toast.
                    if (verifyVin(result.vin)) pageState.value = loadInitialState(mapOf("vin" to result.vin)) else Uni.showToast("车架号有误，请检查后重新输入")
                }
            }
        )
        ShareDrawer(controller = shareDrawerController)
    }
}

/** The share of the car: to a WeChat chat or the moments as its parameter image (or a link card without one), or the image saved. */
private suspend fun openCarDetailsShare(state: CarDetailsState, controller: ShareDrawerController, scope: CoroutineScope) {
    Uni.showLoading("加载中...")
    // runCatching turns any failure of loadShareData into null, so the indicator is hidden on both
    // outcomes.
    val data = runCatching { loadShareData(state) }.getOrNull()
    Uni.hideLoading()
    if (data == null || data.href.isBlank()) {
        Uni.showFailToast("分享信息获取失败")
        return
    }
    // Each item launches in the page scope so the drawer callbacks can call suspend functions; the
    // save item is disabled when the car has no configImg.
    controller.open(
        ShareDrawerOptions(
            title = "分享车型",
            items = listOf(
                ShareDrawerItem("wechat_friend", "微信好友", R.drawable.wx, { scope.launch { carDetailsShareFirstOption(data.shareImage, data) } }),
                ShareDrawerItem("wechat_moments", "朋友圈", R.drawable.pyq, { scope.launch { carDetailsShareSecondOption(data.shareImage, data) } }),
                ShareDrawerItem("download", "保存图片", R.drawable.download, { scope.launch { carDetailsDownloadShareImage(data) } }, disabled = data.configImg.isBlank())
            )
        )
    )
}

/**
 * The share of the car is a share code of the car model (other/get/shareCode, as the other share pages ask: type and
 * typeId); no file names a share path of the car model page, so it is asked beside them.
 */
internal suspend fun fetchShareData(state: CarDetailsState): CarDetailsShareData {
    // The request carries the page type, the car's carId as typeId and the current user's id; the
    // link comes back as data.href.
    val response = httpManager.post<Map<String, Any?>>("other/get/shareCode", mapOf("type" to "车型详情", "typeId" to state.car.carId, "userId" to userService.user.userId))
    val data = asRecord(response["data"]).orEmpty()
    // The summary joins motor and gearbox with a space, skipping blank ones: "2.0T" and "" give
    // "2.0T".
    return CarDetailsShareData(
        href = asText(data["href"]),
        title = state.car.displayTitle,
        summary = listOf(state.car.carMotor, state.car.carGearbox).filter { it.isNotBlank() }.joinToString(" "),
        imageUrl = state.searchCar.images.firstOrNull().orEmpty(),
        configImg = asText(state.searchCar.raw["configImg"])
    )
}

internal suspend fun downloadCarDetailsShareImage(url: String) {
    if (url.isBlank()) return
    Uni.showLoading("保存中...")
    // Any failure, such as no current activity or a network or file error, makes runCatching
    // return null, which orEmpty turns into a blank path.
    val path = runCatching {
        withContext(Dispatchers.IO) {
            // The millisecond timestamp in the file name keeps repeated saves from overwriting one
            // another in the cache directory.
            val file = java.io.File(checkNotNull(Uni.currentActivity) { "no activity" }.cacheDir, "car_details_${System.currentTimeMillis()}.png")
            // use closes both streams even when the copy fails.
            java.net.URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            file.absolutePath
        }
    }.getOrNull().orEmpty()
    Uni.hideLoading()
    if (path.isBlank()) {
        Uni.showFailToast("保存失败")
        return
    }
    // The cached file goes to the album save, whose own callbacks show the success or failure
    // toast.
    Uni.saveImageToPhotosAlbum(path, success = { Uni.showSuccessToast("已保存到相册") }, fail = { Uni.showFailToast("保存失败") })
}

/**
 * The cars of the car's series published for wholesale. No file names a count path of the wholesale cars; it is asked
 * beside the wholesale list (wholesale/search/cars) as wholesale/get/carsCount.
 */
internal suspend fun fetchMatchCount(state: CarDetailsState): Int {
    val seriesId = state.matchCountSeriesId()
    val response = httpManager.post<Map<String, Any?>>("wholesale/get/carsCount", mapOf("carSeriesId" to seriesId))
    // The data text is parsed as a double so that a value such as "12.0" gives 12; text that is
    // not a number gives 0.
    return asText(response["data"]).toDoubleOrNull()?.toInt() ?: 0
}

/**
 * Route arguments: vin and car (carId / carSystem / carMotor / carGearbox / carBrandId / carSeriesId); the car page's
 * 配置详情 sends its bill instead, whose car fields carry the same names and its VIN as carVIN.
 */
internal fun readInitialState(route: Map<String, Any?>): CarDetailsState {
    // A route with no car record is read as the car itself, which covers the bill sent by the car
    // page.
    val car = asRecord(route["car"]) ?: route
    // raw keeps only the car map's non-null entries; the VIN falls back to carVIN only when vin is
    // blank.
    return CarDetailsState(
        car = CarDetailsCar(
            carId = asText(car["carId"]),
            carBrandId = asText(car["carBrandId"]),
            carSeriesId = asText(car["carSeriesId"]),
            carSystem = asText(car["carSystem"]),
            carMotor = asText(car["carMotor"]),
            carGearbox = asText(car["carGearbox"]),
            raw = car.filterValues { it != null }.mapValues { it.value!! }
        ),
        vin = asText(route["vin"]).ifBlank { asText(route["carVIN"]) }
    )
}

// Without a carId the car is first found by the VIN; the images and parameters come from car/search/.
private suspend fun loadCarDetails(pageState: MutableState<CarDetailsState>) {
    // Works on a local copy and writes pageState once at the end, so a carId found from the VIN is
    // kept only if the search below also completes.
    var state = pageState.value
    if (state.car.carId.isBlank() && state.vin.isNotBlank()) {
        val detail = fetchCarDetail(state.vin) ?: return
        // A carSystem already on the route wins; the looked-up one is used only when it is blank.
        state = state.copy(car = state.car.copy(carId = detail.carId, carSystem = state.car.carSystem.ifBlank { detail.carSystem.orEmpty() }))
    }
    // Reached with a blank carId when there is no VIN or the VIN lookup gave no carId; nothing is
    // loaded then.
    if (state.car.carId.isBlank()) return
    Uni.showLoading("加载中...")
    val raw = fetchRemoteCar(state)
    Uni.hideLoading()
    // Entries of params or contents that are not records are dropped, and a missing list gives no
    // groups.
    @Suppress("UNCHECKED_CAST")
    val groups = (raw["params"] as? List<Any?>).orEmpty().mapNotNull(::asRecord).map { group ->
        CarParamGroup(
            name = asText(group["name"]),
            contents = (group["contents"] as? List<Any?>).orEmpty().mapNotNull(::asRecord)
                .map { CarParamItem(asText(it["name"]), asText(it["value"])) }
        )
    }
    pageState.value = state.copy(
        searchCar = CarDetailsSearchCar(
            firstImg = asText(raw["firstImg"]),
            imgList = (raw["imgList"] as? List<*>).orEmpty().map(::asText),
            params = groups,
            raw = raw
        )
    )
}

/**
 * Opens the route only when the page holds a car; otherwise the VIN keyboard is opened to look one up.
 */
internal fun navigateIfCar(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    pageState: MutableState<CarDetailsState>,
    vinController: VinController,
    showVinKeyboard: MutableState<Boolean>,
    route: String,
    routeMap: Map<String, Any?>
) {
    // Without a car the route is not opened; the keyboard opens prefilled with the current VIN
    // instead.
    if (!pageState.value.hasCar) {
        showVinKeyboard.value = true
        vinController.open(pageState.value.vin)
        return
    }
    onNavigate(route, routeMap)
}
