/*
 * Shows a page listing the cars of a source shop with tick boxes, then either forwards the picked
 * cars to a store-picker route ("发送" mode) or posts them to the server to add them to the current
 * shop ("添加" mode). Route params are parsed once per params map into ShareStockPageParams, and a
 * LaunchedEffect then resolves the target shop, the source shop and its car list. The selection is
 * a set of sbId values, and toggling, sending and saving all read it against the loaded cars list.
 * The private helpers at the end turn loose route maps, JSON values and server responses into
 * maps, strings and numbers, and turn records back into plain maps for navigation.
 */
package cn.valrorio.shop.pages.shop.car.share.stock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShopItem
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.R
import cn.valrorio.shop.services.shopStockCarService

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * After parsing, type is only ever "发送" or "添加" (any other value becomes "发送"). fromStoreId stays
 * 0 when neither the route's storeId nor its shop record gave a positive id.
 */
private data class ShareStockPageParams(
    val type: String,
    val fromStoreId: Long,
    val sourceShop: SourceShopRecord
)

/**
 * Fill colour of the add button, drawn at 0.55 alpha while a save is running.
 */
private val ShareStockRed = Color(0xFFC40000)

/**
 * 在售车源页：选择来源店铺的车辆，发送给其他店铺或添加到当前店铺。
 */
@Composable
fun ShopCarShareStockPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Every state below is remembered with routeParams as its key, so a new params map re-parses
    // and resets them all, and the load effect runs again.
    val routeParams = remember(params) { params.toShareStockPageParams() }
    val scope = rememberCoroutineScope()
    // Starts as the parsed route value and is replaced in loadSourceCars with the resolved source
    // id.
    var pageParams by remember(routeParams) { mutableStateOf(routeParams) }
    var sourceShop by remember(routeParams) { mutableStateOf<Shop?>(null) }
    // 0 means no target shop is known, and handleSaveClick refuses to post in that case.
    var targetStoreId by remember(routeParams) { mutableStateOf(0L) }
    var targetStoreName by remember(routeParams) { mutableStateOf("") }
    var cars by remember(routeParams) { mutableStateOf(emptyList<ShopCar>()) }
    // Holds sbId values only; toggleCar keeps ids <= 0 out of it.
    var selectedIds by remember(routeParams) { mutableStateOf(emptySet<Int>()) }
    // Starts true so the placeholder shows until the first load has finished.
    var loading by remember(routeParams) { mutableStateOf(true) }
    var saving by remember(routeParams) { mutableStateOf(false) }

    // The target shop is the current shop, falling back to shopService.getStoreId() when there is
    // none. The source id is the argument if positive, otherwise the route's shop record; e.g.
    // argument 0 with record storeId 12 loads shop 12.
    suspend fun loadSourceCars(fromStoreId: Long) {
        loading = true
        val shop = shopService.getCurrentShop()
        targetStoreId = shop?.storeId?.toLong() ?: shopService.getStoreId()
        targetStoreName = shop?.storeName.orEmpty()
        val sourceStoreId = fromStoreId.takeIf { it > 0L } ?: routeParams.sourceShop.storeId
        pageParams = routeParams.copy(fromStoreId = sourceStoreId)
        // With no source id it stops here; the content still shows the loading text because
        // fromStoreId <= 0, and cars and sourceShop are left unchanged.
        if (sourceStoreId <= 0L) {
            loading = false
            return
        }
        sourceShop = shopService.getShop(sourceStoreId)
        // 切换到来源店铺，getList 拉取的是该店铺的车辆
        shopStockCarService.setCurrentShopId(sourceStoreId)
        // Makes a single getList call with the arguments 1 and 100; no further call is made for
        // more cars.
        val result = shopStockCarService.getList(1, 100)
        cars = result.list
        // The selection is cleared on every load so ids from a previously shown store do not carry
        // over.
        selectedIds = emptySet()
        loading = false

    }

    LaunchedEffect(routeParams) {
        loadSourceCars(routeParams.fromStoreId)
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // Keeps the order of the cars list, not the order in which cars were ticked; selected ids with
    // no matching car drop out.
    fun selectedCars(): List<ShopCar> = cars.filter { it.sbId in selectedIds }

    fun toggleCar(car: ShopCar) {
        // Cars without a positive sbId cannot be selected, so they never reach the send list or
        // the save request.
        if (car.sbId <= 0) return
        selectedIds = if (car.sbId in selectedIds) selectedIds - car.sbId else selectedIds + car.sbId
    }

    // Priority is: the loaded Shop, then the route's record if it has a positive storeId, then a
    // record carrying only fromStoreId with its other fields at their defaults.
    fun currentSourceRecord(): SourceShopRecord {
        val shop = sourceShop
        return when {
            shop != null -> SourceShopRecord(
                storeId = shop.storeId.toLong(),
                storeName = shop.storeName,
                storePortrait = shop.storePortrait,
                storeRole = shop.storeRole,
                carAdd = shop.carAdd,
                owner = SourceShopOwner(phone = shop.owner.phone)
            )
            pageParams.sourceShop.storeId > 0L -> pageParams.sourceShop
            else -> SourceShopRecord(storeId = pageParams.fromStoreId)
        }
    }

    fun showSingleRepeatedAlert() {
        // Falls back to a generic label when the target shop's name is blank.
        val storeName = targetStoreName.ifBlank { "当前店铺" }
        Uni.showModal(content = "此车已在店铺“$storeName”中了", showCancel = false, confirmText = "确定")
    }

    // Runs only in send mode and needs at least one selected car and a positive source id. It
    // passes the source shop, the selected cars and the type to the stores route as plain maps.
    fun handleSendClick() {
        if (pageParams.type != "发送") return
        val list = selectedCars()
        if (list.isEmpty()) {
            Uni.showToast("请选择车辆")
            return
        }
        if (pageParams.fromStoreId <= 0L) {
            Uni.showFailToast("来源店铺信息异常，请返回重试")
            return
        }
        onNavigate(
            "pages/shop/car/share/stores/stores",
            mapOf(
                "shop" to currentSourceRecord().toRouteMap(),
                "list" to list.map { it.toRouteMap() },
                "type" to pageParams.type
            )
        )
    }

    // The saving flag blocks a second submit. The checks run in order (selection, user, then both
    // store ids) and each stops with its own toast; saving is set only after all of them pass.
    fun handleSaveClick() {
        if (saving) return
        val carsToSave = selectedCars()
        val ids = carsToSave.map { it.sbId }.filter { it > 0 }
        if (ids.isEmpty()) {
            Uni.showToast("请选择车辆")
            return
        }
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) {
            Uni.showToast("用户信息缺失，请重新登录")
            return
        }
        if (targetStoreId <= 0L || pageParams.fromStoreId <= 0L) {
            Uni.showFailToast("店铺信息异常，请返回重试")
            return
        }
        saving = true
        Uni.showLoading("正在添加车辆")
        scope.launch {
            runCatching {
                httpManager.post<Map<String, Any?>>(
                    "stores/share/store/bill?",
                    mapOf(
                        "userId" to userId,
                        "list" to ids,
                        "storeId" to targetStoreId,
                        "fromStoreId" to pageParams.fromStoreId
                    )
                )
            }.onSuccess { response ->
                Uni.hideLoading()
                // A missing code and status give 0, so any response without an explicit 200 is
                // shown as a failure with its message.
                if (response.responseCode() != 200) {
                    Uni.showModal(content = response.responseMsg("添加失败"), showCancel = false, confirmText = "确定")
                    return@onSuccess
                }
                // The ids returned in "data" are treated as cars already in the target shop; an
                // empty or unparseable value counts as full success.
                val duplicateIds = response["data"].asNumberList()
                if (duplicateIds.isEmpty()) {
                    Uni.showSuccessToast("添加成功")
                    // The reload event is fired before onBack is called twice.
                    EventUtil.fire("shop.data.reload", mapOf("source" to "share-stock"))
                    repeat(2) { onBack() }
                } else if (selectedIds.size == 1) {
                    // If exactly one car is selected, a single modal naming the target store is
                    // shown instead of opening the list page.
                    showSingleRepeatedAlert()
                } else {
                    // Only the selected cars whose sbId is among the returned ids are sent;
                    // returned ids outside the selection are ignored.
                    val repeatedBills = selectedCars()
                        .filter { it.sbId in duplicateIds }
                        .map { it.toRouteMap() }
                    onNavigate(
                        "pages/shop/car/share/err/err",
                        mapOf("bills" to repeatedBills)
                    )
                }
            }.onFailure {
                // Any exception from the post is handled here, whether it comes from the network
                // or from parsing.
                Uni.hideLoading()
                Uni.showFailToast("网络异常，请稍后再试")
            }
            // Runs after both the success and the failure branch, which re-enables the button and
            // the save guard.
            saving = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.BottomCenter
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The right text is a single space outside send mode. The unsaved-changes tracker gets
            // the ids sorted, so toggling order does not matter, and !loading as its second
            // argument.
            NavBar(
                title = "在售车源",
                rightText = pageParams.type.takeIf { it == "发送" } ?: " ",
                rightTextColor = colorResource(id = R.color.color_111111),
                rightTextFontSize = 16,
                onBackClick = onBack,
                onRightClick = { handleSendClick() },
                confirmUnsavedChanges = rememberHasUnsavedChanges(selectedIds.toList().sorted(), !loading, routeParams),
                onSaveUnsavedChanges = {
                    if (pageParams.type == "添加") {
                        handleSaveClick()
                    } else {
                        handleSendClick()
                    }
                }
            )

            // In add mode the 70dp extra bottom padding leaves room for the button row, which the
            // outer Box draws over the bottom of the list.
            ShareStockCarsContent(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                cars = cars,
                selectedIds = selectedIds,
                loading = loading,
                fromStoreId = pageParams.fromStoreId,
                bottomPadding = if (pageParams.type == "添加") 70.dp else 0.dp,
                onToggle = { toggleCar(it) }
            )
        }

        // Drawn last in a bottom-aligned Box, so it sits on top of the list instead of taking
        // layout space from it.
        if (pageParams.type == "添加") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp)
                    .navigationBarsPadding(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button fades and ignores clicks while saving; handleSaveClick also checks
                // saving on its own.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .clip(RoundedCornerShape(42.dp))
                        .background(ShareStockRed.copy(alpha = if (saving) 0.55f else 1f))
                        .clickable(enabled = !saving) { handleSaveClick() },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "立即添加",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

@Composable
private fun ShareStockCarsContent(
    cars: List<ShopCar>,
    selectedIds: Set<Int>,
    loading: Boolean,
    fromStoreId: Long,
    bottomPadding: Dp,
    onToggle: (ShopCar) -> Unit,
    modifier: Modifier = Modifier
) {
    // The order of checks matters: a missing source id or an active load shows the loading text
    // even when cars is empty.
    when {
        fromStoreId <= 0L || loading -> {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                Text(
                    text = "店铺信息加载中...",
                    fontSize = 14.sp,
                    color = colorResource(id = R.color.color_8B8B8B)
                )
            }
        }
        cars.isEmpty() -> {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                Text(text = "暂无在售车源", fontSize = 14.sp, color = colorResource(id = R.color.color_8B8B8B))
            }
        }
        else -> {
            LazyColumn(
                modifier = modifier.background(colorResource(id = R.color.color_FFFFFF))
            ) {
                // The key joins sbId and index so duplicate or zero sbIds still give unique keys,
                // e.g. two cars with sbId 0 at index 3 and 4 give "0-3" and "0-4".
                itemsIndexed(
                    items = cars,
                    key = { index, car -> "${car.sbId}-$index" }
                ) { _, car ->
                    // A row picks or drops its car; a picked car's row is ticked.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(if (car.sbId in selectedIds) R.drawable.toggle_check else R.drawable.toggle_bg),
                            contentDescription = null,
                            modifier = Modifier.padding(start = 10.dp).size(18.dp),
                        )
                        Box(modifier = Modifier.weight(1f)) {
                            ShopItem(car = car, onClick = onToggle)
                        }
                    }
                }
                item {
                    // The trailing spacer lets the last car scroll clear of the add button in add
                    // mode.
                    Spacer(modifier = Modifier.height(bottomPadding + 12.dp))
                }
            }
        }
    }
}

/**
 * Values may be wrapped under "data" as a map, a JSONObject or a JSON string; otherwise the map
 * itself is read. E.g. data = {"type":"添加","shop":{"storeId":"7"}} gives type "添加" and fromStoreId
 * 7.
 */
private fun Map<String, Any?>.toShareStockPageParams(): ShareStockPageParams {
    val source = this["data"].asMap() ?: this
    val type = source["type"].asString("发送").let { if (it == "添加") it else "发送" }
    val sourceRecord = source["shop"].toSourceShopRecord()
    val fromStoreId = source["storeId"].asLong().takeIf { it > 0L } ?: sourceRecord.storeId
    return ShareStockPageParams(
        type = type,
        fromStoreId = fromStoreId,
        sourceShop = sourceRecord
    )
}

/**
 * A value that is not a map, JSONObject or parseable JSON string gives a default record. The phone
 * is read from a nested "owner" map.
 */
private fun Any?.toSourceShopRecord(): SourceShopRecord {
    val map = asMap() ?: return SourceShopRecord()
    return SourceShopRecord(
        storeId = map["storeId"].asLong(),
        storeName = map["storeName"].asString(),
        storePortrait = map["storePortrait"].asString(),
        storeRole = map["storeRole"].asString(),
        carAdd = map["carAdd"].asString(),
        owner = SourceShopOwner(phone = map["owner"].asMap()?.get("phone").asString())
    )
}

/**
 * Uses the same keys that toSourceShopRecord reads, so the next route can parse this map the same
 * way.
 */
private fun SourceShopRecord.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "storeId" to storeId,
        "storeName" to storeName,
        "storePortrait" to storePortrait,
        "storeRole" to storeRole,
        "carAdd" to carAdd,
        "owner" to mapOf("phone" to owner.phone)
    )
}

/**
 * carLocation is written under both "carLocation" and "location". carImg is the only field
 * converted; all the others are passed as they are.
 */
private fun ShopCar.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "sbId" to sbId,
        "carId" to carId,
        "billId" to billId,
        "carImg" to carImg.toRouteValue(),
        "carVideo" to carVideo,
        "billType" to billType,
        "carType" to carType,
        "truckType" to truckType,
        "carSystem" to carSystem,
        "carSystemEn" to carSystemEn,
        "firstLicenceDate" to firstLicenceDate,
        "vehicleMileage" to vehicleMileage,
        "carMotor" to carMotor,
        "carGearbox" to carGearbox,
        "zuowei" to zuowei,
        "carLocation" to carLocation,
        "location" to carLocation,
        "shopPrice" to shopPrice,
        "externalBiddingPrice" to externalBiddingPrice,
        "floorPrice" to floorPrice,
        "carVIN" to carVIN,
        "licenseNumber" to licenseNumber,
        "carport" to carport
    )
}

/**
 * An ImageList becomes nested plain maps; any other value passes through unchanged.
 */
private fun Any?.toRouteValue(): Any? {
    return when (this) {
        null -> null
        is ImageList -> mapOf(
            "first" to first,
            "list" to list.map {
                mapOf(
                    "sortIndex" to it.sortIndex,
                    "type" to it.type,
                    "url" to it.url,
                    "remarks" to it.remarks
                )
            }
        )
        else -> this
    }
}

/**
 * Accepts a List, a JSONArray or a JSON array string, dropping entries that are non-positive or
 * unparseable; e.g. ["5", 0, "x", 7.9] gives [5, 7]. A string that does not parse gives an empty
 * list.
 */
private fun Any?.asNumberList(): List<Int> {
    return when (this) {
        is List<*> -> mapNotNull { it.asInt().takeIf { value -> value > 0 } }
        is JSONArray -> List(length()) { index -> opt(index).asInt() }.filter { it > 0 }
        is String -> runCatching { JSONArray(this).asNumberList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Same rule as the JSONArray branch above; the String branch calls this after parsing.
 */
private fun JSONArray.asNumberList(): List<Int> {
    return List(length()) { index -> opt(index).asInt() }.filter { it > 0 }
}

/**
 * Reads "code", falls back to "status", and gives 0 when neither is usable.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Uses "msg", then "message", then the default. A blank result also becomes the default; e.g. msg
 * "" gives the default without trying "message".
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}

/**
 * Keys are turned into strings with toString(). A string that is not a valid JSON object gives
 * null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> this.toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // JSONObject.NULL becomes Kotlin null; nested JSON values are kept as they are and converted
    // later by asMap or asNumberList.
    return keys().asSequence().associateWith { key -> opt(key).takeIf { it != JSONObject.NULL } }
}

/**
 * Numbers and booleans are turned into text, e.g. 12.0 gives "12.0"; other types such as maps give
 * the default.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * A decimal string is truncated, e.g. "12.7" gives 12; booleans give 1 or 0; null and
 * JSONObject.NULL give the default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Works like asLong; a Number outside the Int range is narrowed by toInt(), which keeps its low 32
 * bits.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}
