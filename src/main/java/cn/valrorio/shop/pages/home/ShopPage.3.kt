package cn.valrorio.shop.pages.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.common.models.Shop

// Refresher body of the home shop page: the scrollable column that holds the header
// shell and the panel content, with its remembered callbacks.
@Composable
fun BoxScope.ShopPageRefresherContent(
    state: ShopPageState,
    scrollState: ScrollState,
    shop: Shop?,
    onShopChange: (Long) -> Unit,
    floatingVisible: Boolean,
    navigateTo: (String, Map<String, Any>) -> Unit,
) {
    // BoxWithConstraints 提供 maxHeight，供 swiper 填满剩余空间
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The header shell and the panel scroll together under one scrollState. The same state is
        // also handed to the panel content and to every navigation callback.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header is still drawn when shop is null. In that case the corporation name falls
            // back to an empty string rather than passing null down.
            ShopPageHeaderShell(
                shop,
                shop?.corpName.orEmpty(),
                state.curStocks,
                state.curSolds,
                state.soldCount,
                state.score,
                state.storePortrait,
                state.boardState,
                state.postersState,
                state.currentShopId,
                state.refreshVersion,
                state.postersRefreshSignal,
                state.shopSelectorPressResetSignal,
                remember(state, onShopChange) {
                    { openShopSelector(state, onShopChange) }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    {
                        // Each callback is remembered with every value it captures as a key. If
                        // floatingVisible, scrollState or navigateTo changes, the lambda is
                        // rebuilt, so it never navigates with a stale value. While the keys stay
                        // the same, the lambda keeps its identity between recompositions.
                        navigatePreservingPage(
                            state,
                            scrollState,
                            floatingVisible,
                            navigateTo,
                            "pages/manager/manager",
                            mapOf("index" to 1),
                        )
                    }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    {
                        // The settings route takes no parameters, so an empty map is passed.
                        navigatePreservingPage(
                            state,
                            scrollState,
                            floatingVisible,
                            navigateTo,
                            "pages/shop/manage/setting/setting",
                            emptyMap(),
                        )
                    }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    {
                        navigatePreservingPage(
                            state,
                            scrollState,
                            floatingVisible,
                            navigateTo,
                            "pages/shop/manage/score/score/score",
                            emptyMap(),
                        )
                    }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    { route: String, params: Map<String, Any> ->
                        navigatePreservingPage(state, scrollState, floatingVisible, navigateTo, route, params)
                    }
                },
            )

            // switchPanel only needs state, so this callback is keyed on state alone and survives
            // changes to floatingVisible or navigateTo.
            ShopPanelHeader(
                shop,
                state.swiperIndex,
                remember(state) {
                    { index: Int -> switchPanel(state, index) }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    { openShopPanel(state, scrollState, floatingVisible, navigateTo) }
                },
            )

            // Inside verticalScroll the column has no height limit, so the panel is given a fixed
            // height. maxHeight is read from the outer BoxWithConstraints, which still has the
            // real viewport height, so the panel fills exactly one screen below the headers.
            ShopPanelContent(
                shop,
                floatingVisible,
                state.currentShopId,
                state.swiperIndex,
                scrollState,
                state.refreshVersion,
                state.tabSwitchRefreshSignal,
                state.businessScrollResetSignal,
                state.marketIntroScrollResetSignal,
                state.marketIntroScrollIndex,
                state.marketIntroScrollOffset,
                state.shopCarsReturnShakeSignal,
                state.stockCarsState,
                state.soldCarsState,
                state.marketStockCarsState,
                Modifier.height(maxHeight),
                remember(state) {
                    { id: Long, index: Int -> onBoardScroll(state, id, index) }
                },
                remember(state) {
                    { id: Long, tabIndex: Int -> onPostersSwitch(state, id, tabIndex) }
                },
                remember(state) {
                    { tabIndex: Int, tabOffset: Int -> onMarketScroll(state, tabIndex, tabOffset) }
                },
                remember(state) {
                    { index: Int -> onIndexChanged(state, index) }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    { route: String, params: Map<String, Any> ->
                        navigatePreservingPage(state, scrollState, floatingVisible, navigateTo, route, params)
                    }
                },
            )
        }
    }
}
