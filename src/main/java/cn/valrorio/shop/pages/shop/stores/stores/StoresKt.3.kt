package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ColorPickerController
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.stores.stores.components.business.ShopStoresComponentsBusinessPage
import cn.valrorio.shop.pages.shop.stores.stores.components.market.ShopStoresComponentsMarketPage
import kotlinx.coroutines.CoroutineScope

// Scrollable page body: the shop header, then a full-height panel with the tab strip
// and the content of the selected tab (stock, market, ask-sell or business).
@Composable
internal fun BoxWithConstraintsScope.ShopStoresPageBody(
    pageScrollState: ScrollState,
    shopState: MutableState<Shop?>,
    headerCountState: MutableIntState,
    otherCountState: MutableIntState,
    toastState: MutableState<String>,
    sortState: MutableState<Boolean>,
    tabState: MutableIntState,
    shopId: String,
    dataSource: SmoothPagedListDataSource<ShopCar>,
    selectedIndexState: MutableIntState,
    isOwner: Boolean,
    modules: List<String>,
    listState: LazyListState,
    contentScrollState: ScrollState,
    refreshingState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    pageState: MutableIntState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickState: MutableLongState,
    clickInterval: Long,
    itemType: Int,
    titleState: MutableState<String>,
    subtitleState: MutableState<String>,
    onBack: () -> Unit,
    askSellState: MutableState<AskSellState>,
    datePickerController: DatePickerController,
    loadingState: MutableState<Boolean>,
    conditionState: MutableState<StoreCondition>,
    filterVisibleState: MutableState<Boolean>,
    countState: MutableIntState,
    keywordState: MutableState<String>,
    searchingState: MutableState<Boolean>,
    showTitleState: State<Boolean>,
    pendingSearchState: MutableState<Boolean>,
    shareState: MutableState<Boolean>,
    updateTimeState: MutableLongState,
    colorPickerController: ColorPickerController,
) {
    // Read the viewport height here, while still in the constraints scope. Inside the vertically
    // scrolling Column the height is unbounded, so the panel below needs this fixed value.
    val pageHeight = maxHeight
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(pageScrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Gap above the shop header at the top of the scrolling page.
        Spacer(modifier = Modifier.height(20.dp))
        // These handlers are keyed on the shopState holder, not on its value. They are built once
        // per holder and read shopState.value when invoked, so a shop reload does not rebuild
        // them.
        ShopHeader(
            shopState.value,
            headerCountState.intValue,
            otherCountState.intValue,
            remember(shopState) { pickShopChange(shopState, toastState) },
            remember(shopState) { pickSortChange(shopState, sortState, toastState) },
            remember(shopState) { pickShopShare(shopState) },
            remember(shopState) { pickShopCall(shopState) },
        )
        // The panel is exactly one viewport tall. Scrolling the page moves the header out of view,
        // and then the tabs and content fill the screen. A fixed height is also what lets the Box
        // below use weight.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(pageHeight)
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null shop is passed as false, so the tab strip uses its non-market layout until
            // the shop has loaded.
            StoreTabs(
                shopState.value?.market == true,
                tabState.intValue,
                remember(tabState, shopId) { pickTabChange(shopId, tabState) },
            )
            // Takes whatever height is left under the tabs inside the viewport-tall panel.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_FFFFFF)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Tab 0 is the stock list whatever kind of shop this is.
                if (tabState.intValue == 0) {
                    StockContent(
                        dataSource,
                        remember(shopState, selectedIndexState, isOwner) {
                            pickStockSelect(shopState, loadingState, selectedIndexState, isOwner)
                        },
                        remember(dataSource, shopId) {
                            // Keyed only on dataSource and shopId. The condition, filter and count
                            // holders passed here are bound to the instances present when it was
                            // built.
                            pickStockLoad(
                                dataSource, shopId, conditionState, filterVisibleState, countState,
                                headerCountState, otherCountState,
                            )
                        },
                        conditionState.value,
                        keywordState.value,
                        modules,
                        searchingState.value,
                        showTitleState.value,
                        listState,
                        pageScrollState,
                        contentScrollState,
                        remember { pickKeywordChange(keywordState) },
                        remember(
                            shopId, shopState, refreshingState, selectedIndexState, dataSource,
                            coroutineScope, isOwner, listState, pageScrollState, pageState,
                        ) {
                            // The remember keys list only some of the arguments. Holders left out,
                            // such as loadingState, keywordState and conditionState, stay bound to
                            // the instance from the first composition until one of the listed keys
                            // changes.
                            pickSearch(
                                loadingState, keywordState, shopId, dataSource, coroutineScope, shopState,
                                refreshingState, searchingState, pendingSearchState, selectedIndexState,
                                listState, pageScrollState, isOwner, conditionState, filterVisibleState,
                                countState, headerCountState, otherCountState, pageState,
                            )
                        },
                        remember(
                            shopId, shopState, refreshingState, selectedIndexState, dataSource,
                            coroutineScope, isOwner, listState, pageScrollState, pageState,
                        ) {
                            // Keyed the same way as the search handler above, so both are rebuilt
                            // together.
                            pickReset(
                                shopId, dataSource, coroutineScope, loadingState, keywordState, shopState,
                                refreshingState, searchingState, pendingSearchState, selectedIndexState,
                                listState, pageScrollState, isOwner, conditionState, filterVisibleState,
                                countState, headerCountState, otherCountState, pageState,
                            )
                        },
                        remember(
                            modules, shopId, shopState, refreshingState, selectedIndexState, dataSource,
                            coroutineScope, isOwner, listState, pageScrollState, pageState,
                        ) {
                            // modules is an extra key here because the filter handler receives the
                            // module list itself rather than a state holder.
                            pickFilterChange(
                                modules, loadingState, shopId, dataSource, coroutineScope, keywordState,
                                shopState, refreshingState, searchingState, pendingSearchState,
                                selectedIndexState, listState, pageScrollState, isOwner, conditionState,
                                filterVisibleState, countState, headerCountState, otherCountState, pageState,
                            )
                        },
                        remember(shopState, coroutineScope, onNavigate) {
                            pickShare(
                                coroutineScope, shareState, shopState, loadingState, countState, onNavigate,
                                filterVisibleState,
                            )
                        },
                        remember(onNavigate) { pickConditionClick(onNavigate, conditionState, loadingState) },
                        remember(onNavigate) {
                            pickBrandClick(onNavigate, conditionState, loadingState, filterVisibleState)
                        },
                        remember(shopState, onNavigate) { pickShopClick(onNavigate, shopState, loadingState) },
                        remember(onNavigate) {
                            pickSeriesClick(onNavigate, conditionState, loadingState, filterVisibleState)
                        },
                        remember(
                            lastClickState, shopState, clickInterval, itemType, isOwner, shopId,
                            pageScrollState, listState, titleState, subtitleState, coroutineScope, onNavigate,
                        ) {
                            // Rebuilt when clickInterval or itemType change, since those plain
                            // values are captured directly and not read from state.
                            pickCarChange(
                                clickInterval, itemType, isOwner, shopId, coroutineScope, lastClickState,
                                shopState, pageScrollState, listState, titleState, subtitleState, onNavigate,
                            )
                        },
                        itemType,
                        titleState.value,
                        subtitleState.value,
                        updateTimeState.longValue,
                        remember(titleState, shopId) { pickTitleChange(shopId, titleState) },
                    )
                } else {
                    // The market flag is checked before the tab index. For a market shop, every
                    // tab other than 0 shows the market page, so tab 1 means ask-sell only for
                    // non-market shops. A null shop counts as non-market.
                    if (shopState.value?.market == true) {
                        // A new map is built on each recomposition. The "shop" entry may be null
                        // while the shop has not loaded.
                        ShopStoresComponentsMarketPage(
                            mapOf("shop" to shopState.value),
                            pageScrollState,
                            onBack,
                            onNavigate,
                        )
                    } else if (tabState.intValue == 1) {
                        AskSellContent(
                            askSellState.value,
                            pageScrollState,
                            remember(askSellState, shopId) { pickAskChange(shopId, askSellState) },
                            remember { pickMessage(toastState) },
                            remember(tabState, shopId, onNavigate, askSellState) {
                                pickAskNavigate(
                                    onNavigate, shopId, tabState, askSellState, loadingState,
                                    filterVisibleState,
                                )
                            },
                            remember(datePickerController, askSellState, shopId) {
                                // colorPickerController-style dependencies are not keys for these
                                // callbacks, so a replaced controller takes effect only after a
                                // listed key changes.
                                pickDate(datePickerController, askSellState, shopId)
                            },
                            remember(askSellState) { pickColor(colorPickerController, askSellState) },
                            remember(tabState, shopId, onNavigate, askSellState, shopState) {
                                // Submit and dismiss share the same keys, so they are always
                                // rebuilt together.
                                pickSubmit(askSellState, shopState, onNavigate, shopId, tabState)
                            },
                            remember(tabState, shopId, onNavigate, askSellState, shopState) {
                                pickDismiss(askSellState, shopState, onNavigate, shopId, tabState)
                            },
                            remember(askSellState, shopState, coroutineScope, shopId) {
                                pickAskSave(askSellState, coroutineScope, shopState, shopId)
                            },
                        )
                    } else {
                        // Reached only for a non-market shop on a tab other than 0 and 1.
                        ShopStoresComponentsBusinessPage(
                            mapOf("shop" to shopState.value),
                            pageScrollState,
                            onBack,
                            onNavigate,
                        )
                    }
                }
            }
        }
    }
}
