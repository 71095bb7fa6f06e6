package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.bid_price.BidPrice
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cars.Cars
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cost.Cost
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.hall_price.HallPrice
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.market_price.MarketPrice
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.sale.Sale
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.shop_price.ShopPrice
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.shop_staff_price.ShopStaffPrice
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.staff_price.StaffPrice
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.wholesale_price.WholesalePrice
import cn.valrorio.common.components.KeyboardCustomController
import kotlinx.coroutines.CoroutineScope

// Lays out the price rows inside the keyboard-aware scroll column: for a book the
// bid, hall, shop staff, staff, market and wholesale prices plus the cost and sale
// lists, otherwise the bid, hall, shop staff and shop prices; the cars list and a
// bottom spacer follow in both cases.
@Composable
private fun ColumnScope.AdjustPriceContent(routeState: AdjustPriceRouteState, idPrefix: String, priceState: MutableState<AdjustPriceBean>, focusManager: FocusManager, editTimestamp: MutableLongState, sourceKey: String, scrollState: ScrollState, tabKey: MutableState<String>, coroutineScope: CoroutineScope, keyboardHeight: State<Int>, tabIndex: MutableState<Int>, keyboardController: KeyboardCustomController, editState: MutableState<Boolean>, carSelection: MutableState<Boolean>) {
        // Book routes show six editable price rows plus the cost and sale lists; other routes show
        // four price rows with ShopPrice last. Each row's numeric tab index must match in four
        // places: the active check, inputId, and the focus and blur handlers.
        if (routeState.isBook) {
            // Tab indexes follow a fixed numbering (bid 1, staff 2, shop staff 3, shop 4, market
            // 5, wholesale 6, hall 7), not the on-screen order. Hall is second on screen but uses
            // 7, so reordering rows must not renumber them.
            BidPrice(
                priceType = priceState.value.bpType,
                price = priceState.value.bidPrice,
                active = tabIndex.value == 1,
                id = inputId(idPrefix, 1),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.bpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.bpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 1) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 1) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(bidPrice = it) }, it) }
            )
            // The active flag compares tabIndex with 7, the same number passed to inputId and both
            // focus callbacks. Changing just one of them would highlight one row while the
            // keyboard edits another.
            HallPrice(
                priceType = priceState.value.hpType,
                price = priceState.value.hallPrice,
                active = tabIndex.value == 7,
                id = inputId(idPrefix, 7),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.hpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.hpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 7) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 7) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(hallPrice = it) }, it) }
            )
            // The minus and plus handlers read priceState.value.sspType when tapped, not when
            // composed, so repeated taps step from the latest type.
            ShopStaffPrice(
                priceType = priceState.value.sspType,
                price = priceState.value.shopStaffPrice,
                active = tabIndex.value == 3,
                id = inputId(idPrefix, 3),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.sspType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.sspType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 3) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 3) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(shopStaffPrice = it) }, it) }
            )
            // In onValueChange the inner lambda names its parameter copy, so `it` still refers to
            // the typed text and is written into staffPrice on a copy of the bean.
            StaffPrice(
                priceType = priceState.value.stpType,
                price = priceState.value.staffPrice,
                active = tabIndex.value == 2,
                id = inputId(idPrefix, 2),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.stpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.stpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 2) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 2) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(staffPrice = it) }, it) }
            )
            // Every price input is capped at 12 characters, and onClear is a no-op here. Clearing
            // relies on onValueChange receiving the new text.
            MarketPrice(
                priceType = priceState.value.mpType,
                price = priceState.value.marketPrice,
                active = tabIndex.value == 5,
                id = inputId(idPrefix, 5),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.mpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.mpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 5) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 5) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(marketPrice = it) }, it) }
            )
            // The wholesale row uses index 6 in all four places, like the other rows use their own
            // index.
            WholesalePrice(
                priceType = priceState.value.wpType,
                price = priceState.value.wholesalePrice,
                active = tabIndex.value == 6,
                id = inputId(idPrefix, 6),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.wpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.wpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 6) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 6) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(wholesalePrice = it) }, it) }
            )
            // tabKey holds a single string, so at most one of the cost, sale and cars sections can
            // be expanded at once. Expanding one collapses the others.
            Cost(
                costs = priceState.value.costList.toCostRows(),
                expand = tabKey.value == "adjust_price_cost",
                onExpandChange = {
                    onExpandChange(
                        routeState,
                        keyboardController,
                        focusManager,
                        tabIndex,
                        editState,
                        priceState,
                        coroutineScope,
                        editTimestamp,
                        sourceKey,
                        scrollState,
                        tabKey,
                        keyboardHeight
                    )
                }
            )
            // This call passes neither editState nor carSelection, unlike the Cost and Cars calls
            // around it.
            Sale(
                sales = priceState.value.saleList.toSaleRows(),
                expand = tabKey.value == "adjust_price_sale",
                onExpandChange = {
                    onExpandChange(
                        routeState,
                        keyboardController,
                        focusManager,
                        tabIndex,
                        priceState,
                        coroutineScope,
                        editTimestamp,
                        sourceKey,
                        scrollState,
                        tabKey,
                        keyboardHeight
                    )
                }
            )
        } else {
            // Without a book, the bid, hall and shop staff rows hide their dividers. ShopPrice,
            // the last row, keeps its default.
            BidPrice(
                priceType = priceState.value.bpType,
                price = priceState.value.bidPrice,
                active = tabIndex.value == 1,
                showDivider = false,
                id = inputId(idPrefix, 1),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.bpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.bpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 1) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 1) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(bidPrice = it) }, it) }
            )
            // The type stepper passes the current hpType with -1 or +1. updatePriceType decides
            // how the step is applied to the bean.
            HallPrice(
                priceType = priceState.value.hpType,
                price = priceState.value.hallPrice,
                active = tabIndex.value == 7,
                showDivider = false,
                id = inputId(idPrefix, 7),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.hpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.hpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 7) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 7) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(hallPrice = it) }, it) }
            )
            // The shop staff row keeps index 3 in both branches, so switching route type does not
            // change which input an index refers to.
            ShopStaffPrice(
                priceType = priceState.value.sspType,
                price = priceState.value.shopStaffPrice,
                active = tabIndex.value == 3,
                showDivider = false,
                id = inputId(idPrefix, 3),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.sspType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.sspType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 3) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 3) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(shopStaffPrice = it) }, it) }
            )
            // ShopPrice appears only when the route is not a book and is the only row that uses
            // tab index 4.
            ShopPrice(
                priceType = priceState.value.shpType,
                price = priceState.value.shopPrice,
                active = tabIndex.value == 4,
                id = inputId(idPrefix, 4),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.shpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.shpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 4) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 4) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(shopPrice = it) }, it) }
            )
        }
        // Cars renders in both branches and gets the book flag so it can vary by route. Unlike
        // Cost, its expand handler receives carSelection rather than editState.
        Cars(
            book = routeState.isBook,
            stock = priceState.value.stock,
            checked = priceState.value.ids,
            modifier = Modifier.padding(top = 10.dp),
            expand = tabKey.value == "adjust_price_cars",
            onExpandChange = {
                onExpandChange(
                    routeState,
                    keyboardController,
                    focusManager,
                    tabIndex,
                    carSelection,
                    priceState,
                    coroutineScope,
                    editTimestamp,
                    sourceKey,
                    scrollState,
                    tabKey,
                    keyboardHeight
                )
            }
        )

        // A fixed 120 dp empty box after the cars list leaves space below the last section inside
        // the scroll column.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
        )
}
