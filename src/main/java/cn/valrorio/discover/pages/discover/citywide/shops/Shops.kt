/*
 * Renders a list of shops in one of three modes, chosen by the route parameters, and reacts to row
 * taps according to that mode. The raw params map is normalized once into CitywideShopRouteParams.
 * A LaunchedEffect keyed on it runs loadData, which fetches rows on the IO dispatcher and hands
 * them back through setter lambdas that write the screen's Compose state. The screen splits rows
 * by role in agency mode and draws each one with CitywideShopItem, whose clicks go through
 * onStoreClick. In agency mode a click may open a confirm dialog and then launch agencyCar on the
 * screen's coroutine scope.
 */
package cn.valrorio.discover.pages.discover.citywide.shops

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.services.getCitywideService
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.responseCode
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Public entry point that passes its three arguments unchanged to CitywideShopsScreen, so any
 * change in behavior belongs in that function.
 */
@Composable
fun DiscoverCitywideShopsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    CitywideShopsScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Same delegation to CitywideShopsScreen with the same defaults as the other two entry points.
 */
@Composable
fun CitywideShopsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    CitywideShopsScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Third entry point with the same delegation and defaults.
 */
@Composable
fun ShopsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    CitywideShopsScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
private fun CitywideShopsScreen(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // This scope lives as long as the composition and is passed to onStoreClick, so an add request
    // launched from a tap is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Recomputed only when params changes; routeParams then keys the list, the title and the load
    // effect, so a new params map resets them and starts a fresh load.
    val routeParams = remember(params) { params.toCitywideShopRouteParams() }
    // shopList and title are keyed on routeParams and reset to empty and to the mode's initial
    // title when the parameters change, while allCount and isLoading are unkeyed and keep their
    // values until loadData writes them again.
    var shopList by remember(routeParams) { mutableStateOf<List<CitywideShopRow>>(emptyList()) }
    var title by remember(routeParams) { mutableStateOf(routeParams.initialTitle()) }
    var allCount by remember { mutableIntStateOf(0) }
    var isLoading by remember { mutableStateOf(true) }

    // Restarts loadData whenever routeParams changes; the previous run is cancelled, and its
    // CancellationException passes through loadData rather than being reported as a network
    // failure.
    LaunchedEffect(routeParams) {
        loadData(
            params = routeParams,
            onBack = onBack,
            isLoading = { isLoading = it },
            title = { title = it },
            shopList = { shopList = it },
            allCount = { allCount = it },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = title,
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            backIconColor = colorResource(R.color.color_333333),
            titleColor = colorResource(R.color.color_333333),
            onBackClick = onBack,
        )
        // The placeholder appears only while loading with no rows yet, so a list already on screen
        // stays visible during a reload, and a finished load with no rows falls through to an
        // empty scroll column.
        if (isLoading && shopList.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Text(
                    text = "加载中...",
                    modifier = Modifier.padding(top = 150.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = 17.sp,
                )
            }
        } else {
            // In agency mode rows whose storeRole is "管理员" form the first group and every other
            // role forms the second; other modes keep the whole list in one group and leave
            // memberShops empty. Example: roles [管理员, 管理者, 管理员] give two rows in sourceShops and
            // one in memberShops.
            val sourceShops = if (routeParams.type == SHOPS_TYPE_AGENCY) {
                shopList.filter { it.storeRole == "管理员" }
            } else {
                shopList
            }
            val memberShops = if (routeParams.type == SHOPS_TYPE_AGENCY) {
                shopList.filter { it.storeRole != "管理员" }
            } else {
                emptyList()
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .background(colorResource(R.color.color_F0F0F0)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (routeParams.type == SHOPS_TYPE_SOURCE) {
                    Text(
                        text = "此车在以下店铺均有在售，请选择查看",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 15.dp),
                        color = colorResource(R.color.color_333333),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
                // The figure shown here is allCount, which loadData sums over the "管理员" rows only,
                // so counts of member shops appear on their own rows but not in this total.
                if (routeParams.type == SHOPS_TYPE_AGENCY) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 15.dp, end = 15.dp, bottom = 15.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            text = "您管理的店铺内已添加共计",
                            modifier = Modifier.padding(end = 5.dp),
                            color = CitywideShopsRed,
                            fontSize = 12.sp,
                        )
                        Text(
                            text = "${allCount}辆",
                            color = CitywideShopsRed,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Count labels appear only in agency mode; memberShops has rows only in that mode,
                // so its items always pass showCount = true.
                sourceShops.forEach { shop ->
                    CitywideShopItem(
                        shop = shop,
                        showCount = routeParams.type == SHOPS_TYPE_AGENCY,
                        onClick = { onStoreClick(routeParams, onNavigate, scope, onBack, shop) },
                    )
                }
                // The gap separating the two groups is drawn only when both groups have rows.
                if (routeParams.type == SHOPS_TYPE_AGENCY && sourceShops.isNotEmpty() && memberShops.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(15.dp))
                }
                memberShops.forEach { shop ->
                    CitywideShopItem(
                        shop = shop,
                        showCount = true,
                        onClick = { onStoreClick(routeParams, onNavigate, scope, onBack, shop) },
                    )
                }
                Spacer(modifier = Modifier.height(50.dp))
            }
        }
    }
}

/**
 * Chooses a loader by params.type and reports results through setter lambdas instead of returning
 * them, so screen state changes from inside the coroutine as each step completes; every path,
 * including the early returns, ends in finally and clears the loading flag.
 */
private suspend fun loadData(
    params: CitywideShopRouteParams,
    onBack: () -> Unit,
    isLoading: (Boolean) -> Unit,
    title: (String) -> Unit,
    shopList: (List<CitywideShopRow>) -> Unit,
    allCount: (Int) -> Unit,
) {
    isLoading(true)
    val self = getUserService().getUser()
    try {
        when (params.type) {
            SHOPS_TYPE_SOURCE -> {
                val car = params.car
                if (car.isEmpty()) {
                    Uni.showFailToast("参数错误")
                    onBack()
                    return
                }
                // Each pList entry is converted with asLong and anything zero or below is dropped;
                // for example [12, 0, 5] becomes [12, 5] before being sent with the car's billId.
                val pList = car["pList"].asListValue().map { it.asLong() }.filter { it > 0L }
                val list = withContext(Dispatchers.IO) {
                    getCitywideService().getFromShops(self.userId, car.long("billId"), pList)
                        .map { it.toCitywideShopRow() }
                }
                // The list is published before the empty check, so the screen shows no rows while
                // the toast is up, and the page closes after a one-second delay.
                shopList(list)
                if (list.isEmpty()) {
                    Uni.showToast("此车已售")
                    delay(1000)
                    onBack()
                }
            }

            SHOPS_TYPE_VIEW -> {
                // The title depends on whether the viewed userId equals the signed-in user's id.
                title(if (params.userId == self.userId) "我的店铺" else "TA的店铺")
                val shops = withContext(Dispatchers.IO) {
                    getShopService().getStores(params.userId).map { it.toCitywideShopRow() }
                }
                shopList(shops)
            }

            SHOPS_TYPE_AGENCY -> {
                val car = params.car
                if (car.isEmpty()) {
                    Uni.showFailToast("参数错误")
                    onBack()
                    return
                }
                // Market shops cannot receive agency cars
                val shops = withContext(Dispatchers.IO) {
                    getShopService().getShopList().filter { !it.market }
                }
                // Store ids are converted to Long both here and in the lookup below, so the counts
                // returned by getAgencyCount are matched by their storeId as a Long.
                val storeIds = shops.map { it.storeId.toLong() }
                val countList = withContext(Dispatchers.IO) {
                    getCitywideService().getAgencyCount(self.userId, storeIds)
                }.associateBy { it.storeId }
                val rows = shops.map {
                    // A store with no entry in countList gets count 0. Example: stores 1 and 2
                    // with a count returned only for store 1 (count 3) give rows with counts 3 and
                    // 0.
                    it.toCitywideShopRow().withCount(countList[it.storeId.toLong()]?.count ?: 0)
                }
                shopList(rows)
                // Only "管理员" rows are summed; admin rows with counts 3 and 4 plus a member row
                // with 5 give an allCount of 7.
                allCount(rows.filter { it.storeRole == "管理员" }.sumOf { it.count })
            }

            else -> {
                // Reached only for a non-blank type that matches none of the three modes, because
                // a blank type already defaults to view mode in toCitywideShopRouteParams.
                Uni.showFailToast("参数错误")
                onBack()
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the effect (leaving the screen or changing the key) stops
        // the coroutine without a toast; finally still resets the loading flag.
        throw e
    } catch (e: Exception) {
        // Failures are logged and reported with a toast. Whatever list was already shown stays,
        // source mode closes, and finally still clears the loading flag.
        logger.error("[CitywideShops] loadData error", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
        // Only source mode leaves the page on failure; view and agency modes stay open with
        // whatever list was published before the error.
        if (params.type == SHOPS_TYPE_SOURCE) onBack()
    } finally {
        isLoading(false)
    }
}

/**
 * Uses the owner phone copied into the row; a blank phone shows a message instead of calling
 * Uni.makePhoneCall.
 */
private fun contactOwner(item: CitywideShopRow) {
    if (item.ownerPhone.isBlank()) {
        Uni.showToast("无法获取联系方式")
    } else {
        Uni.makePhoneCall(item.ownerPhone)
    }
}

/**
 * Sends the add request for the route's car to the chosen store and handles the outcome by
 * response code; with an empty car map it returns before launching anything.
 */
private fun agencyCar(
    params: CitywideShopRouteParams,
    scope: CoroutineScope,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit,
    item: CitywideShopRow,
) {
    val car = params.car
    if (car.isEmpty()) return
    // Launched on the screen's scope, so the request is cancelled if the page leaves composition,
    // and the cancellation branch hides the loading indicator before rethrowing.
    scope.launch {
        Uni.showLoading("正在添加...")
        try {
            val res = withContext(Dispatchers.IO) {
                agencyCarResponse(car, item)
            }
            // Loading is hidden before the response is inspected, so every branch below, including
            // the early return, runs with the indicator already closed.
            Uni.hideLoading()
            when (res.responseCode()) {
                200 -> {
                    // A 200 response with a non-empty data list means the car is already in this
                    // store: a modal explains this and the page stays open; an empty list counts
                    // as success and the page closes after one second.
                    if (res["data"].asListValue().isNotEmpty()) {
                        Uni.showModal(
                            title = "提示",
                            content = "此车已在“${item.storeName}”店铺了，不能重复添加。",
                            showCancel = false,
                            confirmText = "知道了",
                        )
                        return@launch
                    }
                    Uni.showSuccessToast("添加成功")
                    delay(1000)
                    onBack()
                }

                // A 400 response shows the server's msg as is; any other code falls back to a
                // default text when msg is blank and, on confirm, navigates to SHOPS_SERVICES.
                400 -> Uni.showModal(
                    title = "提示",
                    content = res["msg"].asString(),
                    showCancel = false,
                    confirmText = "确定",
                )
                else -> Uni.showModal(
                    title = "提示",
                    content = res["msg"].asString().ifBlank { "添加失败，请联系客服" },
                    cancelText = "取消",
                    confirmText = "联系示例平台客服",
                ) { result ->
                    if (result.confirm) onNavigate(SHOPS_SERVICES, emptyMap())
                }
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[CitywideShops] agencyCar error", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Handles a row tap by mode: source opens the details page with the car id and the row's route
 * map, view opens the store page for the viewed user, and agency asks before adding or offers to
 * contact the owner. Any other type does nothing because the when has no else branch.
 */
private fun onStoreClick(
    params: CitywideShopRouteParams,
    onNavigate: (String, Map<String, Any>) -> Unit,
    scope: CoroutineScope,
    onBack: () -> Unit,
    item: CitywideShopRow,
) {
    when (params.type) {
        SHOPS_TYPE_SOURCE -> {
            onNavigate(
                SHOPS_DETAILS,
                mapOf(
                    "id" to params.car.long("id"),
                    "shopContext" to item.toRouteMap(),
                ),
            )
        }

        SHOPS_TYPE_VIEW -> {
            onNavigate(
                SHOPS_STORES,
                mapOf(
                    "type" to "搜索",
                    "storeId" to item.storeId,
                    "storeOwner" to params.userId,
                ),
            )
        }

        SHOPS_TYPE_AGENCY -> {
            // canAddCar chooses between the two dialogs, and only the confirm result of the first
            // one leads to agencyCar.
            if (item.canAddCar) {
                Uni.showModal(
                    title = "提示",
                    content = "确定添加到【${item.storeName}】店铺吗？",
                    confirmText = "确定",
                ) { result ->
                    if (result.confirm) agencyCar(params, scope, onBack, onNavigate, item)
                }
            } else {
                Uni.showModal(
                    title = "提示",
                    content = "您暂无权限添加车辆到此店铺，请联系【${item.storeName}】店铺创建人开通您在此店铺的添加车辆权限。",
                    confirmText = "联系店铺创建人",
                ) { result ->
                    if (result.confirm) contactOwner(item)
                }
            }
        }
    }
}

/**
 * Draws one fixed-height tappable row (portrait, name with role badge, optional count, arrow)
 * followed by a divider, so the last row also gets a divider.
 */
@Composable
private fun CitywideShopItem(
    shop: CitywideShopRow,
    showCount: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = shop.storePortrait,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 10.dp)
                .size(45.dp)
                .clip(RoundedCornerShape(5.dp))
                .border(2.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_DCDCDC)),
            placeholder = painterResource(R.drawable.empty),
            error = painterResource(R.drawable.empty),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = shop.storeName.ifBlank { "未命名店铺" },
                color = colorResource(R.color.color_333333),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Image(
                painter = painterResource(id = shop.roleIcon()),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .size(width = 54.dp, height = 12.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Row(
            modifier = Modifier.padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showCount) {
                Row(
                    modifier = Modifier.padding(end = 10.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        text = "已添加",
                        modifier = Modifier.padding(end = 5.dp),
                        color = colorResource(R.color.color_333333),
                        fontSize = 12.sp,
                    )
                    Text(
                        text = "${shop.count}辆",
                        color = colorResource(R.color.color_333333),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Text(
                text = "›",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = 22.sp,
            )
        }
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

/**
 * Maps storeRole to a badge drawable; any value other than the two listed, including a blank one,
 * gets the member badge.
 */
private fun CitywideShopRow.roleIcon(): Int = when (storeRole) {
    "管理员" -> R.drawable.shop_root
    "管理者" -> R.drawable.shop_manager
    else -> R.drawable.shop_member
}

// Route parameters may arrive nested under "data" or "params"
private fun Map<String, Any>.toCitywideShopRouteParams(): CitywideShopRouteParams {
    // Looks in "data", then "params", then the map itself, taking the first that resolves to a
    // map. Example: {"params": {"type": "代理"}} yields agency mode read from the inner map; a
    // missing or blank type defaults to view mode.
    val source = this["data"].asMap() ?: this["params"].asMap() ?: this
    return CitywideShopRouteParams(
        type = source["type"].asString().ifBlank { SHOPS_TYPE_VIEW },
        userId = source["userId"].asLong(),
        car = source["car"].asMap() ?: emptyMap(),
    )
}

/**
 * Used only as the starting title; view mode replaces it in loadData once the viewed user is
 * compared with the signed-in user.
 */
private fun CitywideShopRouteParams.initialTitle(): String = when (type) {
    SHOPS_TYPE_SOURCE -> "选择店铺"
    SHOPS_TYPE_AGENCY -> "选择添加到店铺"
    else -> "店铺列表"
}

/**
 * Converts a Shop model; no count is passed, so agency mode adds it afterwards with withCount, and
 * raw keeps the original model.
 */
private fun Shop.toCitywideShopRow(): CitywideShopRow = CitywideShopRow(
    storeId = storeId.toLong(),
    storeName = storeName,
    storePortrait = storePortrait,
    storeRole = storeRole,
    carAdd = carAdd,
    ownerPhone = owner.phone,
    market = market,
    raw = this,
)

/**
 * Converts a raw map row from getFromShops; a missing owner entry becomes an empty map rather than
 * failing, and count is read straight from the map.
 */
private fun Map<String, Any?>.toCitywideShopRow(): CitywideShopRow = CitywideShopRow(
    storeId = long("storeId"),
    storeName = text("storeName"),
    storePortrait = text("storePortrait"),
    storeRole = text("storeRole"),
    carAdd = text("carAdd"),
    ownerPhone = mapValue("owner").text("phone"),
    market = bool("market"),
    count = this["count"].asInt(),
    raw = this,
)

/**
 * Builds the map passed as shopContext to the details page; storeId keeps its original type
 * instead of being converted to Long, and from owner only the phone is included, along with five
 * uinfo fields.
 */
internal fun Shop.toRouteMap(): Map<String, Any?> = mapOf(
    "storeId" to storeId,
    "storeName" to storeName,
    "storePortrait" to storePortrait,
    "storeRole" to storeRole,
    "carAdd" to carAdd,
    "market" to market,
    "owner" to mapOf("phone" to owner.phone),
    "uinfo" to mapOf(
        "phone" to uinfo.phone,
        "wx" to uinfo.wx,
        "portraitUrl" to uinfo.portraitUrl,
        "nickname" to uinfo.nickname,
        "userId" to uinfo.userId,
    ),
)

/**
 * Thin key readers over the as* converters used by the map-based row conversion; long is internal
 * so other files in the module can read map values the same way.
 */
private fun Map<String, Any?>.text(key: String): String = this[key].asString()

internal fun Map<String, Any?>.long(key: String): Long = this[key].asLong()

private fun Map<String, Any?>.bool(key: String): Boolean = this[key].asBoolean()

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?> = this[key].asMap() ?: emptyMap()

/**
 * Shared by loadData and agencyCar, whose messages are prefixed with [CitywideShops].
 */
private val logger = Logger("CitywideShops")
/**
 * Page routes handed to onNavigate for the details, customer-service and store pages.
 */
private const val SHOPS_DETAILS = "pages/discover/citywide/details/details"
private const val SHOPS_SERVICES = "pages/user/services/services"
private const val SHOPS_STORES = "pages/shop/stores/stores/stores"
/**
 * Mode values are compared with the route's type parameter exactly, so senders must use these same
 * strings.
 */
private const val SHOPS_TYPE_AGENCY = "代理"
private const val SHOPS_TYPE_SOURCE = "选择来源"
private const val SHOPS_TYPE_VIEW = "查看"
/**
 * Red used only for the agency total line above the list.
 */
private val CitywideShopsRed = Color(0xFFC40000)
