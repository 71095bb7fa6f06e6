/*
 * Shows one of three shop panels in a full-size white column, picked by swiperIndex: the stock car
 * list, the sold car list or the business page. Both car lists are thin wrappers over ShopCars
 * that differ only in status string and filter scope key, and each gets its own state holder and
 * count callback from ShopPanel. All three panels share the parent's scroll state and navigation
 * callback.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.ScrollState
import cn.valrorio.shop.pages.shop.stores.stores.components.business.ShopStoresComponentsBusinessPage
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.shop.R

/**
 * The default car states are remembered here, above the tab switch, so each list's state survives
 * moving to another tab and back, unless the caller passes its own.
 */
@Composable
fun ShopPanel(
    currentShopId: Long,
    multiPane: Boolean = false,
    scrollState: ScrollState,
    swiperIndex: Int = 0,
    refreshVersion: Int = 0,
    tabSwitchRefreshSignal: Long = 0L,
    businessScrollResetSignal: Long = 0L,
    returnShakeSignal: Long = 0L,
    stockCarsState: ShopCarsState = rememberShopCarsState(),
    soldCarsState: ShopCarsState = rememberShopCarsState(),
    onStockCount: (Long, Int) -> Unit = { _, _ -> },
    onSoldCount: (Long, Int) -> Unit = { _, _ -> },
    onHideBoard: () -> Unit = {},
    onSwiper: (Int) -> Unit = {},
    onPrize: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // Car lists are keyed by shop so their state resets when the shop changes
        when (swiperIndex) {
            // Index 0 gives stock and 1 gives sold; any other value, such as 2 or -1, falls to the
            // business page, which is not keyed by shop.
            0 -> key("shop-stock-cars-$currentShopId") { ShopStockCars(currentShopId, multiPane, scrollState, refreshVersion, tabSwitchRefreshSignal, returnShakeSignal, stockCarsState, onStockCount, onNavigate) }
            1 -> key("shop-sold-cars-$currentShopId") { ShopSoldCars(currentShopId, multiPane, scrollState, refreshVersion, tabSwitchRefreshSignal, returnShakeSignal, soldCarsState, onSoldCount, onNavigate) }
            else -> ShopStoresComponentsBusinessPage(parentScrollState = scrollState, onNavigate = onNavigate)
        }
    }
}

/**
 * Fixes the status and the "shop-stock" filter scope for ShopCars with isMarket false, and passes
 * everything else through unchanged.
 */
@Composable
private fun ShopStockCars(
    currentShopId: Long,
    multiPane: Boolean,
    scrollState: ScrollState,
    refreshVersion: Int,
    tabSwitchRefreshSignal: Long,
    returnShakeSignal: Long,
    state: ShopCarsState,
    onCount: (Long, Int) -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    ShopCars(
        status = "库存",
        currentShopId = currentShopId,
        multiPane = multiPane,
        filterScopeKey = "shop-stock",
        scrollState = scrollState,
        refreshVersion = refreshVersion,
        tabSwitchRefreshSignal = tabSwitchRefreshSignal,
        returnShakeSignal = returnShakeSignal,
        isMarket = false,
        state = state,
        onCount = onCount,
        onNavigate = onNavigate
    )
}

@Composable
private fun ShopSoldCars(
    currentShopId: Long,
    multiPane: Boolean,
    scrollState: ScrollState,
    refreshVersion: Int,
    tabSwitchRefreshSignal: Long,
    returnShakeSignal: Long,
    state: ShopCarsState,
    onCount: (Long, Int) -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    // The "shop-sold" scope key keeps this list's filters apart from the stock list's, although
    // both lists share the same scroll state and signals.
    ShopCars(
        status = "已售",
        currentShopId = currentShopId,
        multiPane = multiPane,
        filterScopeKey = "shop-sold",
        scrollState = scrollState,
        refreshVersion = refreshVersion,
        tabSwitchRefreshSignal = tabSwitchRefreshSignal,
        returnShakeSignal = returnShakeSignal,
        isMarket = false,
        state = state,
        onCount = onCount,
        onNavigate = onNavigate
    )
}
