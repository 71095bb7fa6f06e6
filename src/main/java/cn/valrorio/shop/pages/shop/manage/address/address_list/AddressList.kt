/*
 * Lists the current shop's addresses and opens the address page for editing one or adding one. The
 * page composable loads the shop once, then fills a shared list state through loadAddressList,
 * which turns each server row into an AddressListItem via toShopAddressLocation. Two event
 * listeners relaunch work in the page's coroutine scope on "minishop-returnShake" and
 * "shop.data.reload". The shop state must hold a store id before loading, because loadAddressList
 * returns early without one. Each navigation passes the whole current list as payload maps, so the
 * address page receives the full set next to the one it edits.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.services.asMapListOrNull
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val ADDRESS_ROUTE = "pages/shop/manage/address/address/address"

// The shop's (or market's) addresses: each opens the address page to edit or delete it, "添加地址" opens it for a
// new one (id -1). The list reloads when the shop data reloads or the mini shop returns.
@Composable
fun ShopManageAddressAddressListPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ShopManageAddressList") }
    val scope = rememberCoroutineScope()
    // Starts as an empty Shop, so the first composition shows the "店铺" label until getCurrentShop
    // answers.
    val shop = remember { mutableStateOf(Shop()) }
    val list = remember { mutableStateOf(emptyList<AddressListItem>()) }
    val loading = remember { mutableStateOf(false) }
    // A market shop reads "市场" and any other shop reads "店铺". The nav title becomes "市场地址" or
    // "店铺地址", and each row is numbered from that label.
    val label = if (shop.value.market) "市场" else "店铺"
    // Keyed on Unit, so this runs once per entry. The shop is set before loading because the load
    // reads shop.value.storeId and skips the request when it is not positive.
    LaunchedEffect(Unit) {
        shopService.getCurrentShop()?.let { shop.value = it }
        loadAddressList(shop, list, loading, logger)
    }
    // Each EventUtil.on returns an id that onDispose hands back to EventUtil.off. Without that,
    // the handlers would keep launching work in a scope that belongs to a page that has already
    // left.
    DisposableEffect(Unit) {
        val returnId = EventUtil.on("minishop-returnShake") { scope.launch { ReturnIdAction(shop, list, loading, logger)() } }
        val shopReloadId = EventUtil.on("shop.data.reload") { scope.launch { ShopReloadIdAction(shop, list, loading, logger)() } }
        onDispose {
            EventUtil.off("minishop-returnShake", returnId)
            EventUtil.off("shop.data.reload", shopReloadId)
        }
    }
    // The address page receives the id, the row index and every address as payload maps. For a
    // list of three, tapping the second row sends index 1, and "添加地址" sends id -1 with index 3.
    fun openAddress(id: Long, index: Int, location: ShopAddressLocation) = onNavigate(
        ADDRESS_ROUTE,
        mapOf("id" to id, "index" to index, "addressList" to list.value.map { it.toPayloadMap() }, "location" to location.toPayloadMap()),
    )
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "${label}地址", onBackClick = onBack)
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            itemsIndexed(list.value) { i, item ->
                Row(
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_FFFFFF))
                        .clickable { openAddress(item.id, i, item.location) }
                        .padding(horizontal = 15.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row number is i + 1, so index 0 shows as "店铺地址1".
                    Text(text = label + "地址" + (i + 1), color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp)
                    Text(
                        text = item.location.address,
                        modifier = Modifier.padding(horizontal = 10.dp).weight(1f),
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(14f).sp,
                    )
                    Icon(symbol = "\ueac3", iconSize = 13f, iconColor = colorResource(R.color.color_A9A9A9))
                }
            }
        }
        // The add button is disabled while a load runs, so the list size and list payload it sends
        // are not taken from a list that is about to be replaced.
        Box(
            modifier = Modifier
                .padding(15.dp)
                .fillMaxWidth()
                .height(45.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_C40000))
                .clickable(enabled = !loading.value) { openAddress(-1L, list.value.size, ShopAddressLocation()) },
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "添加地址", color = colorResource(R.color.color_FFFFFF), fontSize = displayService.getFontSize(16f).sp)
        }
    }
}

// The addresses of the shop: stores/get/address, beside stores/modify/address and stores/delete/address that the
// address page sends.
internal suspend fun loadAddressList(
    shop: MutableState<Shop>,
    list: MutableState<List<AddressListItem>>,
    loading: MutableState<Boolean>,
    logger: Logger,
) {
    // Without a positive user id and store id there is no request. loading is not touched and the
    // list stays as it was.
    val userId = userService.getRuntimeUserId()
    if (userId <= 0L || shop.value.storeId <= 0) return
    loading.value = true
    runCatching {
        httpManager.post<Map<String, Any?>>("stores/get/address", mapOf("userId" to userId, "storeId" to shop.value.storeId))
    }.onSuccess { response ->
        if (response["code"].asInt(response["status"].asInt()) == 200) {
            // Only a 200 result replaces the list. A null or non-list "data" gives an empty list,
            // which clears the page.
            list.value = response["data"].asMapListOrNull().orEmpty().map { map ->
                AddressListItem(id = map["id"].asInt().toLong(), location = toShopAddressLocation(map["location"]))
            }
        }
    }.onFailure {
        logger.error("[AddressList] load address list error", it.message.orEmpty())
    }
    loading.value = false
}

// A location as the address page writes it (a JSON text or a map): region, address, title and coordinates.
internal fun toShopAddressLocation(payload: Any?): ShopAddressLocation {
    // A map payload is used as is, a String is parsed as a JSON object, and anything else,
    // including unparsable text, gives a default ShopAddressLocation.
    val obj = payload.asMap() ?: (payload as? String)?.let { runCatching { JSONObject(it) }.getOrNull() }.asMap() ?: return ShopAddressLocation()
    // Both "ad_info" and "adInfo" are accepted, and coordinates come from "point" or from a nested
    // "location" → "location" map.
    val adInfo = obj["ad_info"].asMap() ?: obj["adInfo"].asMap()
    val point = obj["point"].asMap() ?: obj["location"].asMap()?.get("location").asMap()
    // province and city are read at the top level, with the matching ad_info field passed to
    // asString as the alternative. location is read as a plain string, with the nested location
    // map's "address" passed the same way.
    return ShopAddressLocation(
        address = obj["address"].asString(),
        province = obj["province"].asString(adInfo?.get("province").asString()),
        city = obj["city"].asString(adInfo?.get("city").asString()),
        location = obj["location"].asString(obj["location"].asMap()?.get("address").asString()),
        adInfo = adInfo?.let {
            AddressListAdInfo(it["province"].asString(), it["adcode"].asString(), it["city"].asString(), it["district"].asString())
        },
        title = obj["title"].asString(),
        point = point?.let { AddressListPoint(it["lng"].asString().toDoubleOrNull() ?: 0.0, it["lat"].asString().toDoubleOrNull() ?: 0.0) },
    )
}
