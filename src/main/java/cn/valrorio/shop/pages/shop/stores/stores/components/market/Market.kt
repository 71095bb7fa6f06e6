/*
 * Reads the shop from params, loads that market's shops once per params, and lists them between a
 * fixed title and a spacer. The shop, the shop list and the fetch are all keyed on params, so new
 * params reset them and fetch again.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.services.MarketShopItem
import cn.valrorio.common.services.shopService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.home.components.MarketShopRow
import cn.valrorio.shop.pages.shop.stores.stores.asMap
import cn.valrorio.shop.pages.shop.stores.stores.asShopOrNull

// The market tab of a store page: the market's selected shops, each opening its own store page.
@Composable
fun ShopStoresComponentsMarketPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Falls back to params itself when "data" does not yield a map.
    val data = remember(params) { params["data"].asMap() ?: params }
    val shop = remember(params) { mutableStateOf(data["shop"].asShopOrNull()) }
    val shops = remember(params) { mutableStateOf(emptyList<MarketShopItem>()) }
    LaunchedEffect(params) {
        // The market is fetched only when the caller did not pass one in.
        if (shop.value == null) shop.value = fetchCurrentShop()
        // With no shop or no storeId, the request is made with storeId 0.
        shops.value = shopService.getMarketShops(shop.value?.storeId?.toLong() ?: 0L)
    }
    LazyColumn(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        item(content = ComposableSingletonsMarket.marketTitle)
        // Reading shops.value here recomposes the list once the fetch above replaces it.
        items(shops.value.size) { index ->
            val item = shops.value[index]
            // Each row passes its own storeId, so the opened page shows that shop rather than the
            // current one.
            MarketShopRow(item = item, onClick = { onNavigate("pages/shop/stores/stores/stores", mapOf("type" to "搜索", "storeId" to item.storeId)) })
        }
        item(content = ComposableSingletonsMarket.marketSpacer)
    }
}
