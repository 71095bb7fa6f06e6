/*
 * Shows the stores the signed-in user manages and sends the bills passed in through the route to
 * one chosen store, or flips a per-book sync switch for a store. The route parameters are parsed
 * once into a route state. A launched effect then loads the eligible stores and the ids of stores
 * already synced with the current book, and merges the two into the list state that drives the
 * rows. A row tap goes through a permission check and a confirmation modal before a coroutine
 * posts the send request, which either reports the bills that failed or goes back. The as… and to…
 * helpers turn loosely typed route values and HTTP responses into plain Kotlin values with
 * defaults.
 */
package cn.valrorio.book.pages.book.car.share.stores

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared by the load, sync and send paths; each passes only the error's message, or an empty
 * string when it has none.
 */
private val shareStoresLogger = Logger("ShareStoresPage")

/**
 * Opened after a multi-bill send whose response names bills that could not be added; it receives
 * those bills under the "bills" key.
 */
private const val ROUTE_SHARE_BILLS_ERR = "pages/book/car/share/bills/err/err"
private const val API_SHARE_STORE_BILL = "stores/share/book/bill?"
/**
 * Queried on load for the stores synced with the current book; the modify endpoint below flips
 * that state for one store.
 */
private const val API_SYNC_STATUS = "stores/get/syncStatus2"
private const val API_MODIFY_SYNC_STATUS = "stores/modify/syncStatus"

/**
 * Forwards all four arguments to the page builder; when the caller gives no onBackDelta, going
 * back by n pages calls onBack n times.
 */
@Composable
fun Stores(
    params: Map<String, Any?> = emptyMap<String, Any?>(),
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { delta -> repeat(delta) { onBack() } },
    onNavigate: (path: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    PagesTemplateCashbookCarShareStoresStoresPageBuilder(
        params = params,
        onBack = onBack,
        onBackDelta = onBackDelta,
        onNavigate = onNavigate
    )
}

/**
 * Takes no onBackDelta argument, so the builder's default applies, and the two-page back after a
 * successful send becomes two onBack calls.
 */
@Composable
fun BookCarShareStoresStoresPage(
    params: Map<String, Any?> = emptyMap<String, Any?>(),
    onBack: () -> Unit = {},
    onNavigate: (path: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    PagesTemplateCashbookCarShareStoresStoresPageBuilder(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Holds all page state and wires it to the rows. routeState is recomputed only when params change,
 * and saleStatus, list and stores are re-created along with it, so a new params map resets the
 * selected bills and clears the loaded stores until the effect reloads them.
 */
@Composable
fun PagesTemplateCashbookCarShareStoresStoresPageBuilder(
    params: Map<String, Any?> = emptyMap<String, Any?>(),
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { delta -> repeat(delta) { onBack() } },
    onNavigate: (path: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val routeState = remember(params) { toShareStoresRouteState(params) }
    // The callbacks are wrapped so that the effect and the click handlers, which outlive a single
    // composition, always call the most recent lambdas passed in.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnBackDelta = rememberUpdatedState(onBackDelta)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    val scope = rememberCoroutineScope()
    val isDark by displayService.isDarkMode().collectAsState()

    // Not keyed on the route; it stays 0 until the effect writes the current book id, which
    // happens before any request reads it.
    val bookId = remember { mutableStateOf(0L) }
    val saleStatus = remember(routeState) { mutableStateOf(routeState.saleStatus) }
    val list = remember(routeState) { mutableStateOf(routeState.list) }
    val stores = remember(routeState) { mutableStateOf(emptyList<ShareStoresStoreItem>()) }

    // 颜色常量 - 适配暗黑模式
    val colorF0f0f0 = colorResource(R.color.color_F0F0F0)
    val colorFFFFFF = colorResource(R.color.color_FFFFFF)
    val color333333 = colorResource(R.color.color_333333)
    val color606060 = colorResource(R.color.color_606060)
    val colorA9A9A9 = colorResource(R.color.color_A9A9A9)
    val colorDCDCDC = colorResource(R.color.color_DCDCDC)
    val arrowColor = if (isDark) colorResource(R.color.color_8B8B8B) else colorA9A9A9

    // ========== 页面生命周期 ==========
    // onLoad
    LaunchedEffect(routeState) {
        // A route counts as valid only when it carries a "list" key, even if that list parses to
        // nothing; without the key the page shows a toast and closes itself.
        if (!routeState.valid) {
            Uni.showFailToast("页面参数错误")
            currentOnBack.value.invoke()
            return@LaunchedEffect
        }
        saleStatus.value = routeState.saleStatus
        list.value = routeState.list
        bookId.value = bookManagerService.currentBookId
        // Stores load first because the sync query needs them: it skips the request when the store
        // list is empty. An exception while loading is only logged, which leaves the list empty
        // and the empty-state text on screen.
        runCatching {
            // loadData
            val loadedStores = withContext(Dispatchers.IO) { loadShareStores() }
            val syncStoreIds = withContext(Dispatchers.IO) { loadSyncStoreIds(bookId.value, loadedStores) }

            // Each store's flag comes from membership in the synced id set; stores 5 and 9 with
            // synced ids {9, 12} give 5 off and 9 on, and id 12 is ignored.
            stores.value = loadedStores.map { store ->
                store.copy(sync = syncStoreIds.contains(store.storeId))
            }
        }.onFailure { error ->
            shareStoresLogger.error("[ShareStoresPage] loadData error", error.message.orEmpty())
        }
    }
    // ========== 模板渲染区 ==========
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorF0f0f0),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 导航栏
        NavBar(
            title = "选择店铺",
            onBackClick = currentOnBack.value
        )
        // Shown both when the user has no eligible stores and while loading is still running,
        // since the list starts empty.
        if (stores.value.isEmpty()) {
            // 空状态
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无其他店铺",
                    color = colorA9A9A9,
                    fontSize = displayService.getFontSize(18f).sp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorF0f0f0)
            ) {
                // The key includes the sync flag, so toggling store 5 changes its key from "5-0"
                // to "5-1" and the row is treated as a new item rather than updated in place.
                items(
                    count = stores.value.size,
                    key = { index ->
                        val item = stores.value[index]
                        "${item.storeId}-${if (item.sync) 1 else 0}"
                    }
                ) { index ->
                    val item = stores.value[index]
                    // Each row captures its item at composition time, and both handlers receive
                    // that snapshot; this is why onSyncStore sees the old sync value when it picks
                    // its toast.
                    ShareStoreRow(
                        item = item,
                        panelBackground = colorFFFFFF,
                        primaryText = color333333,
                        secondaryText = color606060,
                        weakText = colorA9A9A9,
                        dividerColor = colorDCDCDC,
                        arrowColor = arrowColor,
                        onSyncClick = { onSyncStore(scope, bookId, stores, item) },
                        onClick = {
                            onStoreClick(
                                list = list,
                                scope = scope,
                                saleStatus = saleStatus,
                                currentOnBackDelta = currentOnBackDelta,
                                currentOnNavigate = currentOnNavigate,
                                item = item
                            )
                        }
                    )
                }
                item(key = "bottom-space") {
                    // 留出底部空间
                }
            }
        }
    }
}

/**
 * Draws one 60 dp store row: portrait, name and role badge on the left, then the sync toggle and
 * the send label with an arrow icon. The whole row calls onClick, while the toggle column has its
 * own clickable that takes taps landing inside it.
 */
@Composable
private fun ShareStoreRow(
    item: ShareStoresStoreItem,
    panelBackground: Color,
    primaryText: Color,
    secondaryText: Color,
    weakText: Color,
    dividerColor: Color,
    arrowColor: Color,
    onSyncClick: () -> Unit,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .background(panelBackground)
                .clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank portrait URL is replaced by the local empty drawable as the model, and
                // the same drawable covers the loading, error and null cases.
                AsyncImage(
                    model = item.storePortrait.ifBlank { R.drawable.empty },
                    contentDescription = null,
                    modifier = Modifier
                        .size(45.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .border(0.5.dp, dividerColor, RoundedCornerShape(5.dp))
                        .background(dividerColor),
                    placeholder = painterResource(R.drawable.empty),
                    error = painterResource(R.drawable.empty),
                    fallback = painterResource(R.drawable.empty),
                    contentScale = ContentScale.Crop
                )
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.storeName,
                        color = primaryText,
                        fontSize = displayService.getFontSize(16f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // The badge depends only on storeRole, so stores admitted through staffManage
                    // alone show the member badge.
                    Image(
                        painter = painterResource(shopRoleIconRes(item)),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .size(width = 54.dp, height = 12.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier
                        .padding(end = 20.dp)
                        .clickable(onClick = onSyncClick),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // toggle2 is drawn when sync is on and toggle1 when it is off.
                    Image(
                        painter = painterResource(if (item.sync) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = null,
                        modifier = Modifier.size(width = 38.dp, height = 23.dp)
                    )
                    Text(
                        text = "新上车源实时同步",
                        modifier = Modifier.padding(top = 2.5.dp),
                        color = secondaryText,
                        fontSize = displayService.getFontSize(10f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Row(
                    modifier = Modifier.padding(end = 15.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "发送",
                        modifier = Modifier.padding(end = 8.dp),
                        color = secondaryText,
                        fontSize = displayService.getFontSize(12f).sp,
                        maxLines = 1
                    )
                    Icon("\uEAC3", 13f, arrowColor)
                }
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

/**
 * Checks in order that the user may add cars, that at least one valid bill id is selected, and
 * that the user confirms; only a confirmed modal launches submitStore in the page's scope. The ids
 * are computed before the modal, so the request carries the selection as it was at tap time.
 */
private fun onStoreClick(
    list: MutableState<List<Bill>>,
    scope: CoroutineScope,
    saleStatus: MutableState<String>,
    currentOnBackDelta: State<(Int) -> Unit>,
    currentOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    item: ShareStoresStoreItem
) {
    // 判断用户是否在店铺内是管理员或者管理者 或者具备上车权
    if (!canAddStore(item)) {
        Uni.showModal(
            content = "您暂无权限添加车辆到本店，请联系【${item.storeName}】店铺创建人",
            showCancel = false,
            confirmText = "确定"
        )
        return
    }

    // Bills with a non-positive id are dropped, so a route list whose bills all lack ids counts as
    // nothing selected.
    val ids = selectedBillIds(list)
    if (ids.isEmpty()) {
        Uni.showToast("请选择车辆")
        return
    }

    Uni.showModal(
        content = "确定将车辆发送到\"${item.storeName}\"吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        success = { result: UniShowModalResult ->
            if (result.confirm) {
                scope.launch {
                    submitStore(
                        saleStatus = saleStatus,
                        currentOnBackDelta = currentOnBackDelta,
                        list = list,
                        currentOnNavigate = currentOnNavigate,
                        item = item,
                        ids = ids
                    )
                }
            }
        }
    )
}

/**
 * Posts a toggle request for one store in this book, then flips only that store's flag locally
 * without reloading; nothing in the response is read beyond its code and message. A non-200 code
 * shows the server message, and any thrown error hides the loader and shows a network toast.
 */
internal fun onSyncStore(
    scope: CoroutineScope,
    bookId: MutableState<Long>,
    stores: MutableState<List<ShareStoresStoreItem>>,
    item: ShareStoresStoreItem
) {
    // 点击同步开关
    Uni.showLoading("请稍后")
    scope.launch {
        runCatching {
            val resp = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    API_MODIFY_SYNC_STATUS,
                    mapOf(
                        "userId" to userService.user.userId,
                        "bookId" to bookId.value,
                        "storeId" to item.storeId,
                        "syncType" to "账本"
                    )
                )
            }
            // The loader is hidden before the code check, so it is gone both for the error modal
            // and for the success path.
            Uni.hideLoading()
            if (responseCode(resp) != 200) {
                Uni.showModal(content = responseMsg(resp, "操作失败"), showCancel = false, confirmText = "确定")
                return@runCatching
            }

            // The store is matched by storeId against the current list, so the flip still applies
            // if the list was replaced after the tap, as long as the store is still in it.
            stores.value = stores.value.map { store ->
                if (store.storeId == item.storeId) store.copy(sync = !store.sync) else store
            }

            // item is the pre-toggle snapshot, so a store that was on shows the closed message and
            // one that was off shows the opened message.
            Uni.showToast(if (item.sync) "已关闭同步" else "已开启同步")
        }.onFailure { error ->
            shareStoresLogger.error("[ShareStoresPage] onSyncStore error", error.message.orEmpty())
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Sends the selected bill ids and the sale status to one store. A 200 response may list in data
 * the ids that could not be added; when it lists none, the page shows success, waits one second
 * and then goes back two pages.
 */
private suspend fun submitStore(
    saleStatus: MutableState<String>,
    currentOnBackDelta: State<(Int) -> Unit>,
    list: MutableState<List<Bill>>,
    currentOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    item: ShareStoresStoreItem,
    ids: List<Long>
) {
    Uni.showLoading("正在发送车辆")
    runCatching {
        val resp = withContext(Dispatchers.IO) {
            val data = buildMap<String, Any?> {
                put("userId", userService.user.userId)
                put("list", ids)
                put("saleStatus", saleStatus.value)
                put("storeId", item.storeId)
            }
            httpManager.post<Map<String, Any?>>(API_SHARE_STORE_BILL, data)
        }
        Uni.hideLoading()

        if (responseCode(resp) != 200) {
            Uni.showModal(content = responseMsg(resp, "发送失败"), showCancel = false, confirmText = "确定")
            return@runCatching
        }

        // data may be a list, JSON array text or a single value; entries that are not numbers or
        // are not positive are dropped, so an absent or null data field means every bill was
        // accepted.
        val errorBookIds = asLongList(resp["data"])

        if (errorBookIds.isNotEmpty()) {
            // The single-bill test looks at the whole route list, not at ids, so sending one car
            // that is already in the store gives a modal instead of the error page.
            if (list.value.size == 1) {
                Uni.showModal(
                    content = "此车已在店铺“${item.storeName}”中了",
                    showCancel = false,
                    confirmText = "确定"
                )
                return@runCatching
            }

            // Only bills whose billId was returned are passed on; for bills 3, 5 and 8 with data
            // [5, 8], the error page gets bills 5 and 8 and this page stays open.
            val errorBillList = list.value.filter { bill -> errorBookIds.contains(bill.billId) }
            currentOnNavigate.value.invoke(
                ROUTE_SHARE_BILLS_ERR,
                mapOf("bills" to errorBillList)
            )
            return@runCatching
        }

        Uni.showSuccessToast("发送成功")

        delay(1000L)

        // Goes back two pages in one step, so after a successful send the car list closes with this
        // page: the router takes a second back within 500 ms of the first as a double tap.
        currentOnBackDelta.value.invoke(2)
    }.onFailure { error ->
        shareStoresLogger.error("[ShareStoresPage] submitStore error", error.message.orEmpty())
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * Returns nothing for a user id of 0 or less. Stores come from getStores, and from getShopList
 * only when getStores returns empty; market shops are dropped, and a shop is kept when its role is
 * one of the two roles tested below or staffManage equals "是".
 */
internal suspend fun loadShareStores(): List<ShareStoresStoreItem> {
    val userId = userService.user.userId
    if (userId <= 0L) {
        return emptyList()
    }

    val apiShops = shopService.getStores(userId)
        .ifEmpty {
            shopService.getShopList()
        }

    // Listing and sending use different rules: a store admitted only through staffManage appears
    // here, but canAddStore rejects it unless carAdd is set.
    return apiShops.mapNotNull { shop ->
        val storeRole = shop.storeRole
        val staffManage = shop.staffManage

        // 云店不可以显示
        if (shop.market) return@mapNotNull null

        // 只获取管理员、管理者或允许成员管理的店铺
        if (
            storeRole == "管理员" ||
            storeRole == "管理者" ||
            staffManage == "是"
        ) {
            toShareStoresStoreItem(
                shop = shop,
                role = storeRole,
                staffManage = staffManage
            )
        } else {
            null
        }
    }
}

/**
 * Returns the ids of stores synced with this book, or an empty set when the user or book id is not
 * positive, no stores were loaded, the code is not 200, or any step throws. The stores argument is
 * only checked for emptiness; the ids returned are not limited to it.
 */
internal suspend fun loadSyncStoreIds(
    bookId: Long,
    stores: List<ShareStoresStoreItem>
): Set<Long> {
    val userId = userService.user.userId
    if (userId <= 0L || bookId <= 0L || stores.isEmpty()) {
        return emptySet()
    }

    return runCatching {
        val resp = httpManager.post<Map<String, Any?>>(
            API_SYNC_STATUS,
            mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "syncType" to "账本"
            )
        )

        if (responseCode(resp) != 200) {
            return@runCatching emptySet()
        }

        // A single object in data is wrapped by asListValue into a one-element list, so it is
        // handled like an array.
        val list = asListValue(resp["data"])
        list.mapNotNull { item ->
            val map = asMap(item)
            if (map != null) {
                // A map entry is read through its storeId field; the fallback asLong(item) on a
                // map always yields 0, so a map without a usable storeId is dropped. Bare entries
                // are read as ids, so data [{"storeId":"12"}, 7, "x"] gives {12, 7}.
                asLong(map["storeId"], asLong(item)).takeIf { storeId -> storeId > 0L }
            } else {
                asLong(item).takeIf { storeId -> storeId > 0L }
            }
        }.toSet()
    }.onFailure { error ->
        shareStoresLogger.error("[ShareStoresPage] loadSyncStatus error", error.message.orEmpty())
    }.getOrDefault(emptySet())
}

/**
 * Route data may come nested under "data" as a map, a JSONObject or JSON text; otherwise the
 * params themselves are read.
 */
private fun toShareStoresRouteState(params: Map<String, Any?>): ShareStoresRouteState {
    val source = asMap(params["data"]) ?: params
    // A missing, blank or unreadable saleStatus falls back to the default; surrounding spaces are
    // trimmed, so " x " becomes "x".
    val saleStatus = asString(source["saleStatus"], "库存").trim().ifBlank { "库存" }
    val list = toBillList(source["list"])

    return ShareStoresRouteState(
        valid = source.containsKey("list"),
        saleStatus = saleStatus,
        list = list
    )
}

/**
 * Accepts Bill objects, maps or JSON object text inside a list, as well as a JSONArray or JSON
 * array text. Entries that cannot be read as objects are skipped, and blank or invalid text, or
 * any other type, yields an empty list.
 */
private fun toBillList(value: Any?): List<Bill> {
    return when (value) {
        is List<*> -> value.mapNotNull { item ->
            if (item is Bill) item else asMap(item)?.let { map -> toBill(map) }
        }
        is JSONArray -> toMapList(value).map { map -> toBill(map) }
        is String -> {
            val raw = value.trim()
            if (raw.isBlank()) {
                emptyList()
            } else {
                runCatching { toMapList(JSONArray(raw)).map { map -> toBill(map) } }
                    .getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

/**
 * Missing fields become 0 for billId and empty strings for the rest; numeric values such as a
 * mileage of 12000 are kept as the text "12000".
 */
private fun toBill(map: Map<String, Any?>): Bill {
    return Bill(
        billId = asLong(map["billId"]),
        carSystem = asString(map["carSystem"]),
        carType = asString(map["carType"]),
        firstLicenceDate = asString(map["firstLicenceDate"]),
        vehicleMileage = asString(map["vehicleMileage"]),
        carMotor = asString(map["carMotor"]),
        carGearbox = asString(map["carGearbox"]),
        externalBiddingPrice = asString(map["externalBiddingPrice"]),
        saleStatus = asString(map["saleStatus"])
    )
}

/**
 * sync always starts false here; the load effect sets it afterwards from the synced id set.
 */
private fun toShareStoresStoreItem(
    shop: Shop,
    role: String,
    staffManage: String
): ShareStoresStoreItem {
    return ShareStoresStoreItem(
        storeId = shop.storeId.toLong(),
        storeName = shop.storeName,
        storePortrait = shop.storePortrait,
        carAdd = shop.carAdd,
        storeRole = role,
        staffManage = staffManage,
        owner = ShareStoresOwner(phone = shop.owner.phone),
        sync = false
    )
}

/**
 * Sending needs carAdd to equal "是" or an admin or manager role, whatever staffManage says.
 */
private fun canAddStore(item: ShareStoresStoreItem): Boolean {
    return item.carAdd == "是" || item.storeRole == "管理员" || item.storeRole == "管理者"
}

/**
 * Keeps the order of first appearance: [3, 0, 3, 5] gives [3, 5].
 */
private fun selectedBillIds(billListState: MutableState<List<Bill>>): List<Long> {
    return billListState.value
        .map { bill -> bill.billId }
        .filter { billId -> billId > 0L }
        .distinct()
}

private fun shopRoleIconRes(item: ShareStoresStoreItem): Int {
    return when {
        item.storeRole == "管理员" -> R.drawable.shop_root
        item.storeRole == "管理者" -> R.drawable.shop_manager
        else -> R.drawable.shop_member
    }
}

/**
 * Reads code, then status, then 0, and numeric text counts, so {"status":"200"} gives 200;
 * {"code":500,"status":200} gives 500 because code is read first.
 */
private fun responseCode(map: Map<String, Any?>): Int {
    return asInt(map["code"], asInt(map["status"], 0))
}

/**
 * A blank msg yields the default rather than message, because ifBlank runs on the final result:
 * {"msg":"","message":"bad"} gives the default.
 */
private fun responseMsg(map: Map<String, Any?>, defaultValue: String): String {
    return asString(map["msg"], asString(map["message"], defaultValue)).ifBlank { defaultValue }
}

/**
 * Returns null for null, JSON null, blank or invalid JSON text and any other type. A Map is cast
 * without checking its key types, while a JSONObject or JSON text is converted into nested Kotlin
 * maps and lists.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            value as Map<String, Any?>
        }
        is JSONObject -> toMap(value)
        is String -> runCatching {
            val raw = value.trim()
            if (raw.isBlank()) null else toMap(JSONObject(raw))
        }.getOrNull()
        else -> null
    }
}

/**
 * A lone map or JSONObject becomes a one-element list, so a response with one object instead of an
 * array is still read; any other scalar, and blank or invalid text, gives an empty list.
 */
private fun asListValue(value: Any?): List<Any?> {
    return when (value) {
        null, JSONObject.NULL -> emptyList()
        is List<*> -> value
        is JSONArray -> toListValue(value)
        is String -> runCatching {
            val raw = value.trim()
            if (raw.isBlank()) emptyList() else toListValue(JSONArray(raw))
        }.getOrDefault(emptyList())
        is Map<*, *>, is JSONObject -> listOf(value)
        else -> emptyList()
    }
}

/**
 * Drops entries that cannot be read as a positive number: ["4", 0, "x", 7.9] gives [4, 7].
 */
private fun asLongList(value: Any?): List<Long> {
    return asListValue(value).mapNotNull { item ->
        asLong(item).takeIf { id -> id > 0L }
    }
}

/**
 * Converts recursively: nested objects become maps, arrays become lists and JSON null becomes
 * null; linkedMapOf keeps keys in the order keys() returns them.
 */
private fun toMap(obj: JSONObject): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    obj.keys().forEach { key ->
        map[key] = normalizeJsonValue(obj.opt(key))
    }
    return map
}

/**
 * Elements that are not objects are dropped, so [{"a":1}, 2] yields one map.
 */
private fun toMapList(array: JSONArray): List<Map<String, Any?>> {
    return (0 until array.length()).mapNotNull { index ->
        asMap(array.opt(index))
    }
}

/**
 * Keeps every element, nulls included, and converts nested objects and arrays.
 */
private fun toListValue(array: JSONArray): List<Any?> {
    return (0 until array.length()).map { index ->
        normalizeJsonValue(array.opt(index))
    }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}

/**
 * Numbers and booleans become their text; maps, lists and other objects give the default rather
 * than their toString.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 12.9 gives 12. Text must be a whole integer after trimming, so "12.5"
 * gives the default. Booleans give 1 or 0 whatever the default is.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Follows the same rules as asLong at Int width; a Long outside the Int range wraps through toInt.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}
