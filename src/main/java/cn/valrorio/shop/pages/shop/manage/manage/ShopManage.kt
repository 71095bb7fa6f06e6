/*
 * Shows the management menu for one shop or market, with each row's label switching on whether the
 * loaded Shop is a market. On entry it resolves the shop from the route's storeId or the current
 * shop, then refreshes the page sections, market list and bound book in that order. Each refresh
 * writes a remembered state that the rows read. Most rows navigate with the store id, while
 * rename, delete or exit, and leave-market first confirm in a modal and then run a suspend helper
 * on the page scope. The corp binding page reports its result through BIND_CORP_EVENT, which the
 * page subscribes to for its whole lifetime. The internal helpers at the end parse responses,
 * patch the shown shop, and load the shop detail, markets and bound book into these states.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.services.asMapListOrNull
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.services.toShop
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.asMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes the target shop from params["storeId"]; onNavigate receives a route and its params.
 */
@Composable
fun ShopManageShopManagePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ShopManageShopManagePage") }
    val scope = rememberCoroutineScope()
    val shop = remember { mutableStateOf<Shop?>(null) }
    val marketState = remember { mutableStateOf(ShopManageMarketState()) }
    val bindBookState = remember { mutableStateOf(BindBookState()) }
    // Read once per composition, so every row and label below sees the same snapshot of the shop.
    val current = shop.value
    val typeName = if (current?.market == true) "市场" else "店铺"
    // Before loading this is "shop_manage_0". Once store 57 loads it becomes "shop_manage_57",
    // which restarts the scroll effect with that shop's saved offset.
    val scrollPositionKey = "shop_manage_${current?.storeId ?: 0}"
    val scrollState = rememberScrollState()

    LaunchedEffect(Unit) {
        // Parsed through toString, so an Int, a Long or a numeric String all work. Anything else
        // gives null and falls to the current shop.
        val storeId = params["storeId"]?.toString()?.toLongOrNull()
        // Tries a service lookup first, then a bare Shop holding only the id. With no storeId and
        // no current shop the effect stops, shop stays null, and the rows show empty values.
        val target = (if (storeId != null) getShopService().getShop(storeId) else getShopService().getCurrentShop())
            ?: storeId?.let { Shop(storeId = it.toInt()) } ?: return@LaunchedEffect
        shop.value = target
        refreshPageSections(target, logger, scope, shop)
        refreshMarkets(target, logger, marketState)
        refreshBindBook(target, logger, bindBookState)
    }
    LaunchedEffect(scrollPositionKey) {
        // Restores the saved offset before collecting, so the restore itself is what gets recorded
        // first. Collection runs until the key changes or the page leaves.
        scrollState.scrollTo(ShopManageScrollCache.read(scrollPositionKey))
        snapshotFlow { scrollState.value }.collect(ScrollPositionCollector(scrollPositionKey))
    }
    // Closes any loading spinner a helper left open when the page goes away.
    DisposableEffect(Unit) { onDispose { Uni.hideLoading() } }
    // The company picked on the corp page (pages/user/corp/bind/bind) is bound to the shop.
    val corpStateLoaded = remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        // Events that arrive before the shop loads, or whose payload is not a map, are dropped.
        val subscription = EventUtil.on(BIND_CORP_EVENT) { data ->
            val payload = data as? Map<*, *> ?: return@on
            val target = shop.value ?: return@on
            @Suppress("UNCHECKED_CAST")
            val success = payload["success"] as? () -> Unit
            scope.launch {
                // The corp id goes through Double first, so "12", "12.0" and 12.0 all become 12.
                // An unparsable or missing id becomes 0.
                bindCorp(getUserService().getRuntimeUserId(), target, payload["corpId"]?.toString()?.toDoubleOrNull()?.toLong() ?: 0L,
                    payload["corpName"]?.toString().orEmpty(), success, logger, scope, shop, corpStateLoaded)
            }
        }
        // Unsubscribes with the handle from on, so a later page instance keeps its own listener.
        onDispose { EventUtil.off(BIND_CORP_EVENT, subscription) }
    }

    // Sends store id 0 when no shop has loaded yet.
    fun open(route: String) = onNavigate(route, mapOf("storeId" to (current?.storeId ?: 0)))

    // Cancelling, or confirming an empty or whitespace-only name, changes nothing. The name is
    // trimmed before it is sent.
    fun rename() {
        val target = shop.value ?: return
        Uni.showModal(
            title = "${typeName}名称",
            editable = true,
            content = target.storeName,
            success = { result ->
                val name = result.content.trim()
                if (result.confirm && name.isNotEmpty()) scope.launch { promptStoreName(target, name, logger, scope, shop) }
            },
        )
    }

    fun deleteOrExit() {
        val target = shop.value ?: return
        // The current user is read once and used both to pick the action and for the request.
        val userId = getUserService().getRuntimeUserId()
        // The owner deletes the shop; any other member only leaves it.
        val action = if (target.owner.userId.toLong() == userId) "删除" else "退出"
        Uni.showModal(
            content = "确定${action}该${typeName}吗？",
            success = { result ->
                if (result.confirm) scope.launch { deleteOrExitStore(userId, target, action, typeName, onBack) }
            },
        )
    }

    fun leaveMarket(market: Shop) {
        val target = shop.value ?: return
        Uni.showModal(
            content = "确定退出${market.storeName}吗？",
            success = { result ->
                if (result.confirm) {
                    scope.launch { exitMarket(getUserService().getRuntimeUserId(), target, market, onBack, marketState) }
                }
            },
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF0F0F0))) {
        NavBar(title = "${typeName}管理", onBackClick = onBack)
        // The weight makes this column fill the space under the nav bar, so only the menu scrolls.
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(scrollState)) {
            ManageRow("${typeName}名称", current?.storeName.orEmpty()) { rename() }
            ManageRow("${typeName}编号", current?.storeNumber.orEmpty()) { open("pages/shop/manage/number/number") }
            ManageRow("${typeName}头像", "") { open("pages/shop/manage/portrait/portrait") }
            ManageRow("${typeName}地址", "") { open("pages/shop/manage/address/address_list/address_list") }
            ManageRow("营业时间", "") { open("pages/shop/manage/business_time/business_time") }
            ManageRow("${typeName}公告", "") { open("pages/shop/manage/board/board") }
            ManageRow("企业资质", "") { open("pages/shop/manage/corp_license/corp_license") }
            ManageRow("绑定企业", current?.corpName.orEmpty()) {
                // Passes the event name so the binding page can answer on the channel subscribed
                // above.
                onNavigate("pages/user/corp/bind/bind", mapOf("event" to BIND_CORP_EVENT, "corpName" to current?.corpName.orEmpty(), "storeId" to (current?.storeId ?: 0)))
            }
            ManageRow("成员管理", "") { open("pages/shop/manage/contacts/contacts/contacts") }
            ManageRow("绑定账簿", bindBookState.value.bookName) { open("pages/shop/manage/contacts/books/books") }
            // Shows the number of markets; each one also gets its own exit row below.
            ManageRow("所在市场", "${marketState.value.markets.size}") { open("pages/shop/manage/markets/markets/markets") }
            marketState.value.markets.forEach { market ->
                ManageRow(market.storeName, "退出") { leaveMarket(market) }
            }
            ManageRow("${typeName}设置", "") { open("pages/shop/manage/setting/setting") }
            // Uses the same owner test as deleteOrExit, and shows the exit label while the shop is
            // still null.
            ManageRow(if (current != null && current.owner.userId.toLong() == getUserService().getRuntimeUserId()) "删除$typeName" else "退出$typeName", "") {
                deleteOrExit()
            }
        }
    }
}

/**
 * The event name is shared by the subscription and the route param for the binding page.
 */
private const val BIND_CORP_EVENT = "shop-manage.bind-corp"

@Composable
private fun ManageRow(title: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text(title, modifier = Modifier.weight(1f))
        Text(value, color = Color.Gray)
    }
}

/**
 * A missing or non-numeric code becomes 0, so a string "200" never counts as success.
 */
internal fun responseCode(response: Map<String, Any?>): Int = (response["code"] as? Number)?.toInt() ?: 0

/**
 * A missing or blank message falls back to the caller's default.
 */
internal fun responseMsg(response: Map<String, Any?>, default: String): String =
    response["msg"]?.toString()?.takeIf { it.isNotBlank() } ?: default

internal fun MutableState<ShopManageMarketState>.readMarketState() = value

internal fun MutableState<ShopManageMarketState>.writeMarketState(state: ShopManageMarketState) {
    value = state
}

/**
 * Applies the patch to the cached shop and shows the patched shop on the page.
 */
internal fun MutableState<Shop?>.applyLocalShopPatch(scope: CoroutineScope, patch: ShopLocalPatch) {
    // Does nothing, not even a cache write, when no shop is shown.
    val target = value ?: return
    // Only storeName is applied to the shown shop; the rest of the patch reaches only the cache.
    patch.storeName?.let { value = target.copy(storeName = it) }
    // The cache write runs on its own coroutine, so the caller does not wait for it.
    scope.launch { getShopService().updateShopLocalCache(target.storeId.toLong(), patch) }
}

/**
 * Replaces the whole shown shop with the server copy on a 200 reply. Failures are logged and the
 * current shop is kept.
 */
internal suspend fun refreshShopDetailFromRemote(target: Shop, logger: Logger, scope: CoroutineScope, shop: MutableState<Shop?>) {
    try {
        val response = getHttpManager().post<Map<String, Any?>>(
            "stores/get/store",
            mapOf("userId" to getUserService().getRuntimeUserId(), "storeId" to target.storeId),
        )
        val data = response["data"].asMap()
        if (responseCode(response) == 200 && data != null) shop.value = data.toShop()
    } catch (e: Exception) {
        logger.error("[ShopManage] refresh shop detail error", e.message.orEmpty())
    }
}

/**
 * The request names the id shopId, unlike the storeId used by the other loaders.
 */
internal suspend fun loadMarkets(logger: Logger, marketState: MutableState<ShopManageMarketState>, target: Shop) {
    try {
        val response = getHttpManager().post<Map<String, Any?>>(
            "market/get/markets",
            mapOf("userId" to getUserService().getRuntimeUserId(), "shopId" to target.storeId),
        )
        if (responseCode(response) == 200) {
            // A 200 reply whose data is not a list clears the markets to an empty list.
            val markets = response["data"].asMapListOrNull().orEmpty().map { it.toShop() }
            // Uses copy so any other fields of the market state survive the reload.
            marketState.value = marketState.value.copy(markets = markets)
        }
    } catch (e: Exception) {
        logger.error("[ShopManage] load markets error", e.message.orEmpty())
    }
}

/**
 * Leaves the previous book state in place on a non-200 reply, an empty body or an exception.
 */
internal suspend fun loadBindBook(logger: Logger, bindBookState: MutableState<BindBookState>, target: Shop) {
    try {
        val response = getHttpManager().post<Map<String, Any?>>(
            "stores/get/bindBook",
            mapOf("userId" to getUserService().getRuntimeUserId(), "storeId" to target.storeId),
        )
        val data = response["data"].asMap()
        if (responseCode(response) == 200 && data != null) {
            bindBookState.value = BindBookState(
                bookId = (data["bookId"] as? Number)?.toLong() ?: 0L,
                bookName = data["bookName"]?.toString().orEmpty(),
                type = data["type"]?.toString().orEmpty(),
            )
        }
    } catch (e: Exception) {
        logger.error("[ShopManage] load bind book error", e.message.orEmpty())
    }
}
