/*
 * Renders a Compose page that adds, edits or deletes one address of the current shop, and posts
 * each change to the store address endpoints. Route params are parsed once into a page-param
 * object. That object seeds remembered states for the id, index, list, location and text, and an
 * id of -1 means a new address. Save and delete run in the page's coroutine scope and are guarded
 * by a shared saving flag and the loaded shop. On success they copy any returned location into the
 * shop state and the local shop cache, then leave after a delay. The remaining helpers turn
 * loosely typed maps, JSON objects and JSON strings into form or shop locations, and back into
 * JSON.
 */
package cn.valrorio.shop.pages.shop.manage.address.address

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.models.AdInfo
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopLocation
import cn.valrorio.common.models.ShopLocationInfo
import cn.valrorio.common.models.ShopLocationPoint
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The text is cut to this length in several places: the initial state, the text field, the page's
 * change callback and the save step. An over-long value therefore never reaches the request.
 */
private const val ADDRESS_MAX_LENGTH = 300
private val AddressRed = Color(0xFFC40000)

@Composable
fun ShopManageAddressPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ShopManageAddressPage") }
    // Keyed on params, so a new params map is parsed again, and every state keyed on pageParams
    // below is rebuilt from it.
    val pageParams = remember(params) { params.toAddressPageParams() }
    val scope = rememberCoroutineScope()
    // Null until the launched effect below loads the shop. Until then, save and delete return at
    // their first guard and do nothing.
    val shop = remember { mutableStateOf<Shop?>(null) }
    val addressId = remember(pageParams) { mutableLongStateOf(pageParams.id) }
    val addressIndex = remember(pageParams) { mutableIntStateOf(pageParams.index) }
    val addressList = remember(pageParams) { mutableStateOf(pageParams.addressList) }
    // Location and text are seeded from the same parsed location. The text field's callback keeps
    // them in step afterwards.
    val location = remember(pageParams) { mutableStateOf(pageParams.location.normalized()) }
    val addressText = remember(pageParams) { mutableStateOf(pageParams.location.address.take(ADDRESS_MAX_LENGTH)) }
    val isSaving = remember { mutableStateOf(false) }

    val storeLabel = shop.value.storeLabel()
    // The number shown in the title and the delete prompt. When adding with a two-item list it is
    // "3". When editing index 0 it is "1", and a negative index also gives "1".
    val indexText = addressId.longValue.addressIndexText(addressList.value.size, addressIndex.intValue)
    val title = if (addressId.longValue == -1L) "添加${storeLabel}地址" else "${storeLabel}地址$indexText"

    LaunchedEffect(Unit) {
        shop.value = shopService.getCurrentShop()
    }

    // An empty or missing params root makes pageParams invalid, so the page shows a failure toast
    // and closes itself.
    LaunchedEffect(pageParams.valid) {
        if (!pageParams.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // The location and text are passed as the watched values, together with the validity flag
        // and the page params.
        val hasUnsavedChanges = rememberHasUnsavedChanges(
            listOf(location.value, addressText.value),
            pageParams.valid,
            pageParams,
        )
        NavBar(
            title = title,
            rightText = if (addressId.longValue != -1L) "删除" else "",
            rightTextColor = colorResource(R.color.color_000000),
            rightTextFontSize = 16,
            confirmUnsavedChanges = hasUnsavedChanges,
            onBackClick = onBack,
            onRightClick = {
                if (addressId.longValue == -1L) return@NavBar
                Uni.showModal(
                    title = "提示",
                    content = "确定删除${storeLabel}地址${indexText}吗?",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "确定删除",
                ) { result ->
                    if (result.confirm) {
                        // Runs only after the modal reports confirm. Cancelling leaves every state
                        // unchanged.
                        scope.deleteAddress(
                            shop = shop,
                            addressId = addressId,
                            isSaving = isSaving,
                            addressIndex = addressIndex,
                            onBack = onBack,
                            logger = logger,
                        )
                    }
                }
            },
            onSaveUnsavedChanges = {
                scope.saveAddress(
                    shop = shop,
                    location = location,
                    addressText = addressText,
                    addressId = addressId,
                    addressIndex = addressIndex,
                    isSaving = isSaving,
                    logger = logger,
                    onBack = onBack,
                )
            },
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each edit is cut to the limit and then written to both the text and the location's
            // address. This keeps the two values that the unsaved-changes check watches in step.
            AddressTextArea(
                value = addressText.value,
                placeholder = "填写${storeLabel}详细地址",
                onValueChange = {
                    val next = it.take(ADDRESS_MAX_LENGTH)
                    addressText.value = next
                    location.value = location.value.copy(address = next).normalized()
                },
                modifier = Modifier.padding(top = 15.dp),
            )

            Text(
                text = "${addressText.value.length}/300",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = 14.sp,
                textAlign = TextAlign.End,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp, bottom = 5.dp),
            )
        }

        // Disabled while the saving flag is set. After a successful save the flag stays set, so
        // the button remains dim and inert until the page closes.
        AddressBottomButton(
            text = if (addressId.longValue == -1L) "确定" else "保存",
            enabled = !isSaving.value,
            onClick = {
                scope.saveAddress(
                    shop = shop,
                    location = location,
                    addressText = addressText,
                    addressId = addressId,
                    addressIndex = addressIndex,
                    isSaving = isSaving,
                    logger = logger,
                    onBack = onBack,
                )
            },
        )
    }
}

// Leaves the page one second later, so the toast stays visible.
private fun CoroutineScope.backWithDelay(onBack: () -> Unit) {
    launch {
        delay(1000L)
        onBack()
    }
}

/**
 * Posts the current form as the address with the current id, using -1 for a new one. When editing
 * the first address, it first updates the shop's main location.
 */
private fun CoroutineScope.saveAddress(
    shop: MutableState<Shop?>,
    location: MutableState<AddressFormLocation>,
    addressText: MutableState<String>,
    addressId: MutableLongState,
    addressIndex: MutableIntState,
    isSaving: MutableState<Boolean>,
    logger: Logger,
    onBack: () -> Unit,
) {
    // Returns silently if the shop has not loaded, the runtime user id is not positive, or a save
    // is already running.
    val currentShop = shop.value ?: return
    val userId = userService.getRuntimeUserId()
    if (isSaving.value || userId <= 0L) return

    // The location is rebuilt from the latest text and stored back before the coroutine starts.
    // updateMainLocationIfNeeded reads location.value, so reversing this order would send the
    // stale address.
    val nextLocation = location.value.copy(
        address = addressText.value.take(ADDRESS_MAX_LENGTH),
    ).normalized()
    location.value = nextLocation
    isSaving.value = true
    Uni.showLoading("请稍后")
    launch {
        val result = runCatching {
            // Index 0 is treated as the main location. Its separate request runs first, and its
            // failure is only logged or toasted, so the address post below still goes ahead.
            if (addressId.longValue != -1L && addressIndex.intValue == 0) {
                updateMainLocationIfNeeded(shop, addressIndex, location, logger)
            }
            // The trailing "?" is part of the path string. Parameters are sent as the map, and
            // "location" is the JSON string built by toJsonString.
            httpManager.post<Map<String, Any?>>(
                "stores/modify/address?",
                mapOf(
                    "userId" to userId,
                    "storeId" to currentShop.storeId,
                    "location" to nextLocation.toJsonString(),
                    "id" to addressId.longValue,
                ),
            )
        }

        result.onSuccess { response ->
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMsg(if (addressId.longValue == -1L) "添加失败" else "修改失败"))
            } else {
                // Only a successful add syncs the returned data into the shop. A successful edit
                // relies on the main-location sync, which runs only for index 0.
                if (addressId.longValue == -1L) {
                    response["data"].toShopLocationOrNull()?.let { syncShopLocation(shop, it) }
                }
                Uni.showSuccessToast(if (addressId.longValue == -1L) "添加成功" else "修改成功")
                // Launched on the outer scope rather than this child coroutine, so the delayed
                // back runs independently of the rest of this block.
                this@saveAddress.backWithDelay(onBack)
            }
        }.onFailure {
            // Exceptions from either request land here, because both run inside the same
            // runCatching.
            logger.error("[MinishopAddress] save address error", it.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        }
        // The loading overlay is hidden on success, on an error code and on an exception alike.
        // The saving flag is reset on an error code or an exception, and stays set after a success
        // until the page closes.
        Uni.hideLoading()
        if (result.getOrNull()?.responseCode() != 200) isSaving.value = false
    }
}

/**
 * Deletes the address with the current id and index. The saving flag is shared with save, so the
 * two cannot overlap.
 */
private fun CoroutineScope.deleteAddress(
    shop: MutableState<Shop?>,
    addressId: MutableLongState,
    isSaving: MutableState<Boolean>,
    addressIndex: MutableIntState,
    onBack: () -> Unit,
    logger: Logger,
) {
    val currentShop = shop.value ?: return
    val userId = userService.getRuntimeUserId()
    // Adding mode (id -1) has nothing to delete, and a running save or delete blocks a second
    // request.
    if (userId <= 0L || addressId.longValue == -1L || isSaving.value) return
    isSaving.value = true
    launch {
        val result = runCatching {
            httpManager.post<Map<String, Any?>>(
                "stores/delete/address?",
                mapOf(
                    "userId" to userId,
                    "storeId" to currentShop.storeId,
                    "id" to addressId.longValue,
                    "index" to addressIndex.intValue,
                ),
            )
        }

        result.onSuccess { response ->
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMsg("删除失败"))
            } else {
                // After a delete, the response data is applied as the shop's location only when it
                // parses into a map. Otherwise the shop state is left alone.
                response["data"].toShopLocationOrNull()?.let { syncShopLocation(shop, it) }
                Uni.showSuccessToast("删除成功")
                this@deleteAddress.backWithDelay(onBack)
            }
        }.onFailure {
            logger.error("[MinishopAddress] delete address error", it.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        }
        // Unlike save, the flag is reset on every outcome, including success, while the delayed
        // back is still pending.
        isSaving.value = false
    }
}

/**
 * Sends the form location as the shop's main location, and syncs whatever location the response
 * returns into the shop.
 */
private suspend fun updateMainLocationIfNeeded(
    shop: MutableState<Shop?>,
    addressIndex: MutableIntState,
    location: MutableState<AddressFormLocation>,
    logger: Logger,
) {
    val currentShop = shop.value ?: return
    val userId = userService.getRuntimeUserId()
    // The index is checked again here, so a call with any other index returns without a request.
    if (userId <= 0L || addressIndex.intValue != 0) return

    val result = runCatching {
        httpManager.post<Map<String, Any?>>(
            "stores/modify/location?",
            mapOf(
                "userId" to userId,
                "storeId" to currentShop.storeId,
                "location" to location.value.toJsonString(),
            ),
        )
    }

    result.onSuccess { response ->
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.responseMsg("修改失败"))
        } else {
            // The data may wrap the location under "storeLocation" or be the location itself. The
            // wrapper key is tried first, and the whole data is the fallback.
            val data = response["data"]
            (data.asMap()?.get("storeLocation") ?: data)
                .toShopLocationOrNull()
                ?.let { syncShopLocation(shop, it) }
        }
    }.onFailure {
        logger.error("[MinishopAddress] modify location error", it.message.orEmpty())
    }
}

/**
 * Replaces the location in the in-memory shop, which redraws the page, and patches the same
 * location into the shop service's local cache.
 */
private suspend fun syncShopLocation(
    shop: MutableState<Shop?>,
    location: ShopLocation,
) {
    // Without a loaded shop, neither the state nor the cache is touched.
    val currentShop = shop.value ?: return
    shop.value = currentShop.copy(
        storeLocation = location,
    )
    shopService.updateShopLocalCache(
        currentShop.storeId.toLong(),
        ShopLocalPatch(storeLocation = location),
    )
}

@Composable
private fun AddressTextArea(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val textColor = colorResource(R.color.color_111111)
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    val textStyle = TextStyle(color = textColor, fontSize = 13.sp)

    // Truncating here and again in the page callback gives the same result, because take is
    // idempotent.
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(ADDRESS_MAX_LENGTH)) },
        modifier = modifier
            .fillMaxWidth()
            .height(250.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .padding(8.dp),
        textStyle = textStyle,
        cursorBrush = SolidColor(AddressRed),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth()) {
                // isBlank also hides the placeholder only when the field holds no visible text, so
                // whitespace-only input still shows it. The placeholder is drawn beneath the inner
                // field in the same box.
                if (value.isBlank()) {
                    Text(text = placeholder, color = placeholderColor, fontSize = 13.sp)
                }
                innerTextField()
            }
        },
    )
}

@Composable
private fun AddressBottomButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC)),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp)
                .height(42.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(AddressRed.copy(alpha = if (enabled) 1f else 0.55f))
                .clickable(enabled = enabled, onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = text,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

private fun Shop?.storeLabel(): String {
    // A null shop, or one whose market flag is not true, gets the store label.
    return if (this?.market == true) "市场" else "店铺"
}

private fun Long.addressIndexText(listSize: Int, currentIndex: Int): String {
    // An id of -1 means the address will be appended after the list, so the number is size + 1.
    // Otherwise it is the zero-based index + 1.
    return if (this == -1L) (listSize + 1).toString() else (if (currentIndex >= 0) currentIndex + 1 else 1).toString()
}

private fun Map<String, Any?>.toAddressPageParams(): AddressPageParams {
    // The root is the "data" map, else the "params" map, else the params map itself. Each may also
    // be a JSON object or a JSON string, which asMap parses.
    val root = this["data"].asMap() ?: this["params"].asMap() ?: this
    // The default emptyMap() makes the page invalid. Any non-empty root is valid, even without an
    // id, which then defaults to -1 (add mode).
    if (root.isEmpty()) return AddressPageParams(valid = false)
    return AddressPageParams(
        valid = true,
        id = root["id"].asLong(-1L),
        index = root["index"].asInt(-1),
        addressList = root["addressList"].toAddressListItems(),
        location = root["location"].toAddressFormLocation().normalized(),
    )
}

/**
 * Accepts a JSONArray, a Kotlin list, or a JSON array string. Unparseable strings and other types
 * give an empty list, and entries that are not maps are dropped.
 */
private fun Any?.toAddressListItems(): List<AddressListItem> {
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { it.toAddressListItemOrNull() }
        is List<*> -> mapNotNull { it.toAddressListItemOrNull() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.toAddressListItemOrNull() } }
            .getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.toAddressListItemOrNull(): AddressListItem? {
    // Already-typed items pass through. Map entries without an id get 0.
    if (this is AddressListItem) return this
    val obj = asMap() ?: return null
    return AddressListItem(
        id = obj["id"].asLong(0L),
        location = obj["location"].toAddressFormLocation().normalized(),
    )
}

/**
 * Builds a form location from a form location, a ShopLocation, or any map-like value. Anything
 * else gives a default form location.
 */
private fun Any?.toAddressFormLocation(): AddressFormLocation {
    if (this is AddressFormLocation) return normalized()
    if (this is ShopLocation) {
        return AddressFormLocation(
            province = province,
            city = city,
            address = address,
            location = location.address,
            adInfo = AddressAdInfo(
                province = location.adInfo.province,
                adcode = location.adInfo.adcode,
                city = location.adInfo.city,
                district = location.adInfo.district,
            ),
            title = location.title,
            point = AddressPoint(
                lng = location.location.lng,
                lat = location.location.lat,
            ),
        ).normalized()
    }
    val obj = asMap() ?: return AddressFormLocation()
    // Both the snake_case and camelCase keys are read. The snake_case key wins when both exist.
    val adInfo = obj["ad_info"].asMap() ?: obj["adInfo"].asMap()
    // "point" comes first. Otherwise the coordinates are taken from the nested map at
    // location.location.
    val point = obj["point"].asMap()
        ?: obj["location"].asMap()?.get("location").asMap()
    val currentLocation = obj["location"].asMap()
    return AddressFormLocation(
        province = obj["province"].asString(adInfo.valueOf("province").asString()),
        city = obj["city"].asString(adInfo.valueOf("city").asString()),
        address = obj["address"].asString(),
        location = obj["location"].asString(currentLocation.valueOf("address").asString()),
        adInfo = adInfo?.let {
            AddressAdInfo(
                province = it["province"].asString(),
                adcode = it["adcode"].asString(),
                city = it["city"].asString(),
                district = it["district"].asString(),
            )
        },
        title = obj["title"].asString(currentLocation.valueOf("title").asString()),
        point = point?.let {
            AddressPoint(
                lng = it["lng"].asDouble(0.0),
                lat = it["lat"].asDouble(0.0),
            )
        },
    ).normalized()
}

private fun Any?.valueOf(key: String): Any? = asMap()?.get(key)

/**
 * Writes the same keys that toAddressFormLocation reads ("ad_info", "point"), so a location sent
 * to the server can be parsed back by this file.
 */
private fun AddressFormLocation.toJsonString(): String {
    return JSONObject().also { json ->
        json.put("province", province)
        json.put("city", city)
        json.put("address", address)
        json.put("location", location)
        adInfo?.let {
            json.put("ad_info", JSONObject(mapOf(
                "province" to it.province,
                "adcode" to it.adcode,
                "city" to it.city,
                "district" to it.district,
            )))
        }
        // A blank title is omitted. A null adInfo or point also leaves its key out.
        if (title.isNotBlank()) json.put("title", title)
        point?.let {
            json.put("point", JSONObject(mapOf(
                "lng" to it.lng,
                "lat" to it.lat,
            )))
        }
    }.toString()
}

/**
 * Parses a shop location from a flat or nested map. Each field is searched first in the nested
 * "location" map, then at the root.
 */
private fun Any?.toShopLocationOrNull(): ShopLocation? {
    return when (this) {
        is ShopLocation -> this
        else -> asMap()?.let { root ->
            val location = root["location"].asMap()
            val adInfo = location.valueOf("ad_info").asMap()
                ?: location.valueOf("adInfo").asMap()
                ?: root["ad_info"].asMap()
                ?: root["adInfo"].asMap()
            // The last fallback treats the nested location map itself as the point. That covers a
            // nested map carrying lng and lat directly.
            val point = location.valueOf("location").asMap()
                ?: root["point"].asMap()
                ?: root["location"].asMap()
            ShopLocation(
                province = root["province"].asString(adInfo.valueOf("province").asString()),
                city = root["city"].asString(adInfo.valueOf("city").asString()),
                address = root["address"].asString(location.valueOf("address").asString()),
                location = ShopLocationInfo(
                    address = location.valueOf("address").asString(root["location"].asString()),
                    adInfo = AdInfo(
                        province = adInfo.valueOf("province").asString(),
                        adcode = adInfo.valueOf("adcode").asString(),
                        city = adInfo.valueOf("city").asString(),
                        district = adInfo.valueOf("district").asString(),
                    ),
                    location = ShopLocationPoint(
                        lng = point.valueOf("lng").asDouble(0.0),
                        lat = point.valueOf("lat").asDouble(0.0),
                    ),
                    title = location.valueOf("title").asString(root["title"].asString()),
                ),
            )
        }
    }
}

/**
 * "code" is read first, then "status", then 0. For example, {"status":"200"} gives 200 through the
 * string branch of asInt.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt(0))

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // "msg" wins over "message". A blank or missing message falls back to the default text.
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}

@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    val list = ArrayList<Any?>()
    for (i in 0 until length()) {
        val value = opt(i)
        // JSON nulls become Kotlin nulls, so callers can use null checks and asString defaults.
        list.add(if (value == JSONObject.NULL) null else value)
    }
    return list
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = opt(key)
        map[key] = if (value == JSONObject.NULL) null else value
    }
    return map
}

/**
 * Maps, lists and other objects give the default instead of their toString output.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) return this
        if (this is Number || this is Boolean) return toString()
    }
    return defaultValue
}

/**
 * Decimal strings are truncated, so "12.7" gives 12. Booleans map to 1 or 0, and unparseable
 * strings give the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Follows the same rules as asLong, with Int results. "0" and 0.9 both give 0.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Strings that are not numbers give the default, and a true value gives 1.0.
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}
