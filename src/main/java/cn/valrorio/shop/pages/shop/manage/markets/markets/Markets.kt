/*
 * Lists the shops inside a market and routes to either a shop's detail page or the market's
 * invitation code. The shop is taken from the route's storeId, falling back to the service's
 * current shop, and its id fetches the market's shops. Each shop's raw map is converted into
 * MarketShopInfo for display. A counter that the "markets.init" event increments is a key of the
 * loading effect, so each event reruns both the shop lookup and the list fetch. A tapped row turns
 * its item back into a map and passes it, with the current shop's id and role, to the info page.
 */
package cn.valrorio.shop.pages.shop.manage.markets.markets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.R
import coil.compose.AsyncImage

/**
 * The info page receives both an "info" map and a "shop" map.
 */
private const val INFO_ROUTE = "pages/shop/manage/markets/info/info"
private const val CODE_ROUTE = "pages/shop/manage/markets/code/code"

// The shops of a market: each opens its info page (where an admin can remove it); "邀请" opens the market's
// invitation code. The list reloads when a shop is removed ("markets.init").
@Composable
fun ShopManageMarketsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val currentShop = remember { mutableStateOf<Shop?>(null) }
    val shops = remember { mutableStateOf(emptyList<MarketShopInfo>()) }
    // Its value is used only as an effect key, so each increment forces a fresh load.
    val reload = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        // The subscription handle is passed on so it can be released when the page leaves.
        MarketsInitDisposable(EventUtil.on("markets.init") { reload.intValue++ })
    }
    // Reruns when either the route params or the reload counter changes.
    LaunchedEffect(params, reload.intValue) {
        val storeId = params["storeId"].asInt()
        // Only ids above zero are looked up, and an unknown id still falls back to the current
        // shop.
        currentShop.value = if (storeId > 0) shopService.getShopById(storeId.toLong()) ?: shopService.getCurrentShop() else shopService.getCurrentShop()
        // With no shop, id 0 is passed to getMarketShops.
        shops.value = shopService.getMarketShops(currentShop.value?.storeId?.toLong() ?: 0L).map { it.rawData.toMarketShopInfo() }
    }
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = "市场店铺",
            rightText = "邀请",
            onBackClick = onBack,
            onRightClick = { onNavigate(CODE_ROUTE, mapOf("storeId" to (currentShop.value?.storeId ?: 0))) },
        )
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(shops.value) { item ->
                MarketShopInfoRow(item) {
                    val shop = currentShop.value
                    // Sends the role as an empty string when the shop or its role is missing.
                    onNavigate(INFO_ROUTE, mapOf("info" to item.toRouteMap(), "shop" to mapOf("storeId" to (shop?.storeId ?: 0), "storeRole" to shop?.storeRole.orEmpty())))
                }
            }
        }
    }
}

@Composable
private fun MarketShopInfoRow(item: MarketShopInfo, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(top = 1.dp)
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = item.storePortrait,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(45.dp).clip(RoundedCornerShape(5.dp)).background(colorResource(R.color.color_F0F0F0)),
        )
        Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
            // Font sizes go through displayService, so the text follows the app's size setting.
            Text(text = item.storeName, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp, fontWeight = FontWeight.Bold)
            Text(
                text = "${item.owner.nickname}  在售${item.stockCount}辆",
                modifier = Modifier.padding(top = 4.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp,
            )
        }
    }
}

/**
 * A missing owner becomes an empty map, so the owner fields take whatever asInt and asString
 * return for absent keys.
 */
private fun Map<String, Any?>.toMarketShopInfo(): MarketShopInfo {
    val owner = this["owner"].asMap().orEmpty()
    return MarketShopInfo(
        storeId = this["storeId"].asInt().toLong(),
        storeName = this["storeName"].asString(),
        storePortrait = this["storePortrait"].asString(),
        storeBg = this["storeBg"].asString(),
        stockCount = this["stockCount"].asInt(),
        owner = MarketOwnerInfo(owner["userId"].asInt().toLong(), owner["nickname"].asString(), owner["phone"].asString()),
    )
}

/**
 * Uses the same keys, with the owner nested the same way, as the raw map read by toMarketShopInfo,
 * so both ends share one layout.
 */
private fun MarketShopInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "storeId" to storeId,
    "storeName" to storeName,
    "storePortrait" to storePortrait,
    "storeBg" to storeBg,
    "stockCount" to stockCount,
    "owner" to mapOf("userId" to owner.userId, "nickname" to owner.nickname, "phone" to owner.phone),
)
