/*
 * Builds a batch price-adjustment screen whose whole input lives in one immutable
 * AdjustPriceFormState held in a MutableState and replaced by copy on every edit. Price rows are
 * numbered slots 1 to 7; each row's callbacks pass through small forwarders to shared helpers that
 * read and write that slot's type and price. openIndex records which slot the custom numeric
 * keyboard is editing, with 0 meaning none. Opening the cost, sale or cars child page goes through
 * navigatePressedChild, which saves a form and scroll snapshot under the page id, waits two
 * frames, then navigates. handleBack closes an open input before it leaves the page.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.runtime.Composable
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.KeyboardAwareScrollColumn
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.services.getShopService
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.Data
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.services.bookService
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cost.AmountName
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cost.CostRow
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.sale.SaleAmountName
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.sale.SaleRow
import org.json.JSONArray
import org.json.JSONObject

// Page entry points that forward their parameters to the shared page composable.

@Composable
fun CashbookAdjustPricePageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // All three builders pass the same three arguments straight through, so route params, back and
    // navigate behave the same whichever entry point the router calls.
    AdjustPriceAdjustPricePage(params, onBack, onNavigate)
}

@Composable
fun BookAdjustPriceAdjustPriceAdjustPricePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    AdjustPriceAdjustPricePage(params, onBack, onNavigate)
}

@Composable
fun AdjustPricePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    AdjustPriceAdjustPricePage(params, onBack, onNavigate)
}

/**
 * Batch price adjustment: the price rows (book: bid, hall, shop staff, staff, market, wholesale,
 * cost and sale; shop: bid, hall, shop staff and shop price), the chosen cars and the save bar.
 */
@Composable
fun AdjustPriceAdjustPricePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Rebuilt only when a different params map is passed in; the isBook and storeId it holds
    // decide which rows show and which shop is loaded.
    val routeState = remember(params) { params.toRouteState() }
    val focusManager = LocalFocusManager.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val keyboardController = remember { KeyboardCustomController() }
    // rememberSaveable keeps this key across recreation, so a snapshot saved under it before a
    // child navigation can be found again afterwards; nanoTime gives each page instance its own
    // key.
    val id = rememberSaveable { "adjust_price_${System.nanoTime()}" }
    // Holds the form and scroll offset written by saveReturnState for this id; when it is null,
    // the form starts from AdjustPriceFormState() and the scroll starts at 0.
    val snapshot = remember(id) { PageReturnStateStore.take<AdjustPriceReturnSnapshot>(id) }
    val formState = remember { mutableStateOf(snapshot?.form ?: AdjustPriceFormState()) }
    val scrollState = rememberScrollState(snapshot?.scrollValue ?: 0)
    // Slot of the price row whose keyboard is open: 1 bid, 2 staff, 3 shop staff, 4 shop, 5
    // market, 6 wholesale, 7 hall. The value 0 means no input is open, and handleBack relies on
    // that.
    val openIndex = remember { mutableStateOf(0) }
    val bookState = remember { mutableStateOf<Book?>(null) }
    val shopState = remember { mutableStateOf<Shop?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Non-zero while a child navigation is pending; navigatePressedChild ignores new taps until
    // this is back at 0.
    val transitionRequestId = remember { mutableLongStateOf(0L) }
    // Key of the row drawn as pressed during a transition, for example adjust_price_cost; an empty
    // string means no row is pressed.
    val pressedKey = remember { mutableStateOf("") }
    // Read once per composition, so every row below is drawn from the same form value.
    val form = formState.value

    // Reruns whenever routeState changes. A positive storeId loads that shop; 0 or a negative id
    // falls back to the no-argument getShop.
    LaunchedEffect(routeState) {
        bookState.value = bookService.getBook()
        shopState.value = if (routeState.storeId > 0L) getShopService().getShop(routeState.storeId) else getShopService().getShop()
    }
    DisposableEffect(lifecycleOwner) { lifecycleEffect(lifecycleOwner, id, formState) }
    // Keyed on Unit, so it is set up once for the page's lifetime; it receives the form, the
    // transition id, the pressed key, the keyboard, focus and openIndex.
    DisposableEffect(Unit) { routeEventEffect(formState, transitionRequestId, pressedKey, keyboardController, focusManager, openIndex) }
    // System back and the nav bar back button both call pageBackAction with the same state, so the
    // two paths cannot drift apart.
    BackHandler { pageBackAction(openIndex, keyboardController, focusManager, id, latestOnBack) }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .customKeyboardPan()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            NavBar(
                title = "批量调价",
                onBackClick = { pageBackAction(openIndex, keyboardController, focusManager, id, latestOnBack) },
                rightButton = {
                    Row(Modifier.height(44.dp), Arrangement.Start, Alignment.CenterVertically) {
                        AdjustPriceNavAction("记录") {
                            adjustPriceOpenRecord(routeState, keyboardController, focusManager, openIndex, id, scrollState, formState, latestOnNavigate)
                        }
                        AdjustPriceNavAction("权限设置", PressPosition.Right, 15) {
                            adjustPriceOpenPermission(routeState, keyboardController, focusManager, openIndex, bookState, shopState, id, scrollState, formState, latestOnNavigate)
                        }
                    }
                }
            )
            Box(modifier = Modifier.weight(1f)) {
                KeyboardAwareScrollColumn(modifier = Modifier.fillMaxSize(), scrollState = scrollState) {
                    // A row's cursor is true only while openIndex equals its slot, so at most one
                    // row shows a cursor at a time. onInput and onInputFocus both open the
                    // keyboard for the same slot.
                    BidPrice(
                        type = form.bpType, price = form.bidPrice, cursor = openIndex.value == 1, isBook = routeState.isBook,
                        onType = { selectPriceType1(formState) }, onUnit = { selectPriceUnit1(formState) },
                        onInput = { openPriceInputFirst1(focusManager, keyboardController, openIndex, formState) },
                        onInputFocus = { openPriceInputSecond1(focusManager, keyboardController, openIndex, formState) },
                        onInputBlur = ::emptyActionAfter1, onInputChange = { changePriceValue1(formState, it) }
                    )
                    // The hall price row is slot 7 although it is drawn second; the slot number,
                    // not the screen order, selects the hpType and hallPrice fields.
                    HallPrice(
                        type = form.hpType, price = form.hallPrice, cursor = openIndex.value == 7, isBook = routeState.isBook,
                        onType = { selectPriceType7(formState) }, onUnit = { selectPriceUnit7(formState) },
                        onInput = { openPriceInputFirst7(focusManager, keyboardController, openIndex, formState) },
                        onInputFocus = { openPriceInputSecond7(focusManager, keyboardController, openIndex, formState) },
                        onInputBlur = ::emptyActionAfter7, onInputChange = { changePriceValue7(formState, it) }
                    )
                    ShopStaffPrice(
                        type = form.sspType, price = form.shopStaffPrice, cursor = openIndex.value == 3, isBook = routeState.isBook,
                        onType = { selectPriceType3(formState) }, onUnit = { selectPriceUnit3(formState) },
                        onInput = { openPriceInputFirst3(focusManager, keyboardController, openIndex, formState) },
                        onInputFocus = { openPriceInputSecond3(focusManager, keyboardController, openIndex, formState) },
                        onInputBlur = ::emptyActionAfter3, onInputChange = { changePriceValue3(formState, it) }
                    )
                    // Book mode adds the staff, market and wholesale rows plus the cost and sale
                    // lists; shop mode shows only the shop price row (slot 4) in their place.
                    if (routeState.isBook) {
                        StaffPrice(
                            type = form.stpType, price = form.staffPrice, cursor = openIndex.value == 2,
                            onType = { selectPriceType2(formState) }, onUnit = { selectPriceUnit2(formState) },
                            onInput = { openPriceInputFirst2(focusManager, keyboardController, openIndex, formState) },
                            onInputFocus = { openPriceInputSecond2(focusManager, keyboardController, openIndex, formState) },
                            onInputBlur = ::emptyActionAfter2, onInputChange = { changePriceValue2(formState, it) }
                        )
                        MarketPrice(
                            type = form.mpType, price = form.marketPrice, cursor = openIndex.value == 5,
                            onType = { selectPriceType5(formState) }, onUnit = { selectPriceUnit5(formState) },
                            onInput = { openPriceInputFirst5(focusManager, keyboardController, openIndex, formState) },
                            onInputFocus = { openPriceInputSecond5(focusManager, keyboardController, openIndex, formState) },
                            onInputBlur = ::emptyActionAfter5, onInputChange = { changePriceValue5(formState, it) }
                        )
                        WholesalePrice(
                            type = form.wpType, price = form.wholesalePrice, cursor = openIndex.value == 6,
                            onType = { selectPriceType6(formState) }, onUnit = { selectPriceUnit6(formState) },
                            onInput = { openPriceInputFirst6(focusManager, keyboardController, openIndex, formState) },
                            onInputFocus = { openPriceInputSecond6(focusManager, keyboardController, openIndex, formState) },
                            onInputBlur = ::emptyActionAfter6, onInputChange = { changePriceValue6(formState, it) }
                        )
                        // costList can hold CostRow objects or raw maps from the cost page;
                        // toCostRows turns both into rows on every composition and drops anything
                        // else.
                        Cost(
                            costList = form.costList.toCostRows(),
                            modifier = Modifier.padding(top = 10.dp),
                            navigationPressed = pressedKey.value == "adjust_price_cost",
                            onTap = { openCost(routeState, keyboardController, focusManager, openIndex, bookState, formState, scope, transitionRequestId, id, scrollState, pressedKey, latestOnNavigate) }
                        )
                        // The sale card is highlighted only while pressedKey equals
                        // adjust_price_sale, the key that openSale hands to navigatePressedChild.
                        Sale(
                            saleList = form.saleList.toSaleRows(),
                            navigationPressed = pressedKey.value == "adjust_price_sale",
                            onTap = { openSale(routeState, keyboardController, focusManager, openIndex, formState, scope, transitionRequestId, id, scrollState, pressedKey, latestOnNavigate) }
                        )
                    } else {
                        // The shop price row uses the slot 4 forwarders, except input change,
                        // which calls changePriceInput with slot 4 directly.
                        ShopPrice(
                            type = form.shpType, price = form.shopPrice, cursor = openIndex.value == 4,
                            onType = { selectPriceType4Repeat(formState) }, onUnit = { selectPriceUnit4Repeat(formState) },
                            onInput = { openPriceInputFirst4Repeat(focusManager, keyboardController, openIndex, formState) },
                            onInputFocus = { openPriceInputSecond4Repeat(focusManager, keyboardController, openIndex, formState) },
                            onInputBlur = ::emptyActionAfter4Repeat, onInputChange = { changePriceInput(formState, 4, it) }
                        )
                    }
                    // Null entries are removed from ids before display; stock and ids hold
                    // whatever handleCarsPayload last wrote.
                    Cars(
                        isBook = routeState.isBook,
                        isStock = form.stock,
                        ids = form.ids.filterNotNull(),
                        modifier = Modifier.padding(top = 10.dp),
                        navigationPressed = pressedKey.value == "adjust_price_cars",
                        onTap = { openCars(routeState, keyboardController, focusManager, openIndex, shopState, formState, scope, transitionRequestId, id, scrollState, pressedKey, latestOnNavigate) }
                    )
                    // Empty 120dp spacer at the end of the scroll column, so the last card can
                    // scroll clear of the bottom of the viewport.
                    Box(modifier = Modifier.fillMaxWidth().height(120.dp))
                }
            }
            // canSave only picks the button colour; the saving flag is what blocks repeated clicks
            // while a save runs.
            AdjustPriceBottomBar(canSave = form.canSave(routeState.isBook), safeAreaBottom = customKeyboardSafeAreaBottom(), saving = saving.value) {
                adjustPriceOnSave(routeState, keyboardController, focusManager, openIndex, formState, scope, saving, bookState, shopState, id, latestOnBack)
            }
        }
        // Drawn after the Column inside the same Box, so the custom keyboard is layered above the
        // page content.
        KeyboardCustom(keyboardController)
    }
}

internal fun noOpNavigationBack() {
}

internal fun ignoreNavigation(route: String, args: Map<String, Any?>) {
}

/**
 * Thin accessors over the page's state holders; the helpers below go through these instead of
 * touching value directly.
 */
private fun readPriceTypeIndex(state: MutableState<Int>): Int = state.value

private fun writePriceTypeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readBook(state: MutableState<Book>): Book = state.value

fun readShop(state: MutableState<Shop>): Shop = state.value

private fun readFormState(state: MutableState<AdjustPriceFormState>): AdjustPriceFormState = state.value

private fun writeFormState(state: MutableState<AdjustPriceFormState>, value: AdjustPriceFormState) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

private fun readRequestId(state: MutableLongState): Long = state.longValue

/**
 * Stores the current form and scroll offset under the page id. That is the key the page reads back
 * through PageReturnStateStore.take when it is composed again with the same saved id.
 */
internal fun saveReturnState(
    id: String,
    scrollState: ScrollState,
    formState: MutableState<AdjustPriceFormState>
) {
    PageReturnStateStore.put(
        id,
        AdjustPriceReturnSnapshot(
            form = readFormState(formState),
            scrollValue = scrollState.value
        )
    )
}

/**
 * Removes both the stored snapshot and any prepared return events for this id; handleBack calls it
 * just before invoking onBack.
 */
fun clearReturnState(id: String) {
    PageReturnStateStore.remove(id)
    AdjustPriceReturnEventBridge.clear(id)
}

/**
 * Sets the open slot to 0 before closing the keyboard, while closePriceInput closes the keyboard
 * first. Both end with openIndex at 0, focus cleared and the system keyboard hidden.
 */
fun closeAllPriceInputs(
    keyboardController: KeyboardCustomController,
    focusManager: FocusManager,
    currentPriceTypeIndex: MutableState<Int>
) {
    writePriceTypeIndex(currentPriceTypeIndex, 0)
    keyboardController.close()
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

internal fun closePriceInput(
    keyboardController: KeyboardCustomController,
    focusManager: FocusManager,
    currentPriceTypeIndex: MutableState<Int>
) {
    keyboardController.close()
    writePriceTypeIndex(currentPriceTypeIndex, 0)
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

internal fun handleBack(
    currentPriceTypeIndex: MutableState<Int>,
    keyboardController: KeyboardCustomController,
    focusManager: FocusManager,
    id: String,
    latestOnBack: State<() -> Unit>
) {
    // openIndex above 0 means a slot's keyboard is open, so this back press only closes it and the
    // page stays.
    if (readPriceTypeIndex(currentPriceTypeIndex) > 0) {
        closePriceInput(keyboardController, focusManager, currentPriceTypeIndex)
        return
    }
    clearReturnState(id)
    // latestOnBack comes from rememberUpdatedState, so this calls the onBack from the latest
    // composition, not the one captured at first composition.
    latestOnBack.currentBackAction().invoke()
}

/**
 * Gate for every child navigation. It snapshots the page, can register a result event, marks the
 * tapped card as pressed, then navigates from a coroutine two frames later.
 */
private fun navigatePressedChild(
    scope: CoroutineScope,
    transitionRequestId: MutableLongState,
    id: String,
    scrollState: ScrollState,
    formState: MutableState<AdjustPriceFormState>,
    navigationPressedKey: MutableState<String>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    pressedKey: String,
    route: String,
    args: Map<String, Any?>,
    resultField: String? = null
) {
    // A transition is still pending, so a double tap, or a tap on a second card, is ignored. In
    // this function the id only goes back to 0 when the launched block throws.
    if (readRequestId(transitionRequestId) != 0L) return
    // Saved before anything else, so the form and scroll offset can be restored under this id when
    // the page is composed again.
    saveReturnState(
        id = id,
        scrollState = scrollState,
        formState = formState
    )
    // Registers a slot keyed by page id and event name for the child's result; cost and sale pass
    // a resultField, cars passes none.
    resultField?.let { field ->
        AdjustPriceReturnEventBridge.prepare(
            ownerKey = id,
            eventKey = field
        )
    }
    // A fresh nanoTime value tags this request; the coroutine compares against it later to tell
    // whether it is still current.
    val requestId = System.nanoTime()
    // The pressed key is set before the frames below, so the card can be drawn pressed while they
    // pass.
    navigationPressedKey.value = pressedKey
    transitionRequestId.longValue = requestId
    scope.launch {
        try {
            // Let two frames pass before navigating.
            withFrameNanos { }
            // Two withFrameNanos calls suspend across two frames, giving the pressed look time to
            // render before the route changes.
            withFrameNanos { }
            // A newer request has replaced this one.
            if (readRequestId(transitionRequestId) != requestId) return@launch
            // The request id is added to the caller's args under __routeTransitionRequestId;
            // because map plus lets the right side win, a caller key with that name would be
            // replaced.
            latestOnNavigate.value(
                route,
                args + mapOf("__routeTransitionRequestId" to requestId)
            )
        } catch (e: Throwable) {
            if (resultField != null) {
                AdjustPriceReturnEventBridge.cancel(
                    ownerKey = id,
                    eventKey = resultField
                )
            }
            // Resets the pressed key and the request id only while they still belong to this
            // request.
            if (readRequestId(transitionRequestId) == requestId) {
                navigationPressedKey.value = ""
                transitionRequestId.longValue = 0L
            }
            throw e
        }
    }
}

/**
 * Looks up the label whose value equals priceType in Data.types. For a type change (hasFixedAmount
 * true) the fragments 固定额 and 百分比 are cut out of it; for a unit change the full label is kept. An
 * unknown type or a blank result shows no toast.
 */
private fun showPriceTip(priceType: Int, hasFixedAmount: Boolean) {
    val label = Data.types.firstOrNull { it.value == priceType }?.label.orEmpty()
    val message = if (hasFixedAmount) label
        .replace("固定额", "")
        .replace("百分比", "")
    else label

    if (message.isNotBlank()) {
        Uni.showToast(message)
    }
}

/**
 * Slots 1 to 7 map to their type fields; any other number reads as type 0.
 */
private fun getPriceType(formState: MutableState<AdjustPriceFormState>, priceType: Int): Int {
    return when (priceType) {
        1 -> readFormState(formState).bpType
        2 -> readFormState(formState).stpType
        3 -> readFormState(formState).sspType
        4 -> readFormState(formState).shpType
        5 -> readFormState(formState).mpType
        6 -> readFormState(formState).wpType
        7 -> readFormState(formState).hpType
        else -> 0
    }
}

/**
 * Same slot numbering as getPriceType; an unknown slot gives an empty string, which then becomes
 * the keyboard's default value.
 */
private fun getPrice(formState: MutableState<AdjustPriceFormState>, priceType: Int): String {
    return when (priceType) {
        1 -> readFormState(formState).bidPrice
        2 -> readFormState(formState).staffPrice
        3 -> readFormState(formState).shopStaffPrice
        4 -> readFormState(formState).shopPrice
        5 -> readFormState(formState).marketPrice
        6 -> readFormState(formState).wholesalePrice
        7 -> readFormState(formState).hallPrice
        else -> ""
    }
}

/**
 * Keyboard title for each slot, for example slot 6 is the national wholesale price; any other
 * number gives an empty title.
 */
private fun Int.getPriceTip(): String {
    return when (this) {
        1 -> "线上店铺标价"
        2 -> "账本内成员销售底价"
        3 -> "店铺内成员销售底价"
        4 -> "店铺标价"
        5 -> "同行合作销售底价"
        6 -> "全国批发一口价"
        7 -> "线下店铺标价"
        else -> ""
    }
}

/**
 * Writes the new type into the slot's field; a slot outside 1 to 7 writes the unchanged form back.
 */
private fun setPriceType(formState: MutableState<AdjustPriceFormState>, priceType: Int, value: Int) {
    writeFormState(formState, when (priceType) {
        1 -> readFormState(formState).copy(bpType = value)
        2 -> readFormState(formState).copy(stpType = value)
        3 -> readFormState(formState).copy(sspType = value)
        4 -> readFormState(formState).copy(shpType = value)
        5 -> readFormState(formState).copy(mpType = value)
        else -> if (priceType == 6) {
            readFormState(formState).copy(wpType = value)
        } else if (priceType == 7) {
            readFormState(formState).copy(hpType = value)
        } else {
            readFormState(formState)
        }
    })
}

/**
 * Logger used by this file's error path in openCars.
 */
private val logger = Logger("AdjustPricePage")

/**
 * Indexes 1 to 7 map to the same price fields as getPrice; any other index writes the current state back unchanged.
 */
private fun setPrice(state: MutableState<AdjustPriceFormState>, i: Int, value: String) {
    when (i) {
        1 -> writeFormState(state, readFormState(state).copy(bidPrice = value))
        2 -> writeFormState(state, readFormState(state).copy(staffPrice = value))
        3 -> writeFormState(state, readFormState(state).copy(shopStaffPrice = value))
        4 -> writeFormState(state, readFormState(state).copy(shopPrice = value))
        5 -> writeFormState(state, readFormState(state).copy(marketPrice = value))
        6 -> writeFormState(state, readFormState(state).copy(wholesalePrice = value))
        7 -> writeFormState(state, readFormState(state).copy(hallPrice = value))
        else -> writeFormState(state, readFormState(state))
    }
}

/**
 * Example: a slot at type 2 becomes 3 through switchType, the form stores 3, and the tip for type
 * 3 is shown with the fixed-amount wording removed. The stored price is not re-sanitized here.
 */
private fun changePriceType(state: MutableState<AdjustPriceFormState>, i: Int) {
    val nextType = switchType(getPriceType(state, i))
    setPriceType(state, i, nextType)
    showPriceTip(nextType, hasFixedAmount = true)
}

/**
 * Example: type 1 becomes 3, leaving the yuan group checked by isYuanType; a keyboard that is
 * already open keeps its unit, because the unit is fixed when openPriceInput runs.
 */
private fun changePriceUnit(state: MutableState<AdjustPriceFormState>, i: Int) {
    val nextType = switchUnit(getPriceType(state, i))
    setPriceType(state, i, nextType)
    showPriceTip(nextType, hasFixedAmount = false)
}

/**
 * The slot's current type is read before sanitizing, so the suffix matches it: type 2 gets 4 and
 * every other type gets 2.
 */
private fun changePriceInput(state: MutableState<AdjustPriceFormState>, i: Int, value: String) {
    setPrice(state, i, sanitizePriceInput(value, getPriceType(state, i), getPriceSuffix(getPriceType(state, i))))
}

/**
 * Marks slot i as open, drops Compose focus and the system keyboard so that only the custom
 * keyboard shows, then opens that keyboard prefilled with the slot's current price.
 */
private fun openPriceInput(
    manager: FocusManager,
    controller: KeyboardCustomController?,
    openIndex: MutableState<Int>,
    formState: MutableState<AdjustPriceFormState>,
    i: Int
) {
    // Set before the controller call, so the slot is marked open even when controller is null and
    // no keyboard appears.
    writePriceTypeIndex(openIndex, i)
    manager.clearFocus()
    Uni.hideKeyboard()
    // The type at open time decides the panel's unit and suffix; the callbacks below read the type
    // again each time they run.
    val initialType = getPriceType(formState, i)
    val suffix = getPriceSuffix(initialType)
    controller?.open(
        KeyboardCustomOptions(
            type = KeyboardCustomPanelType.NUMX,
            inputType = KeyboardCustomInputType.DIGITX,
            defaultValue = getPrice(formState, i),
            maxlength = 12,
            sureText = "确定",
            title = i.getPriceTip(),
            // Yuan-based prices are entered in units of ten thousand yuan, the others as percentages
            unit = if (isYuanType(initialType)) "万元" else "%",
            showSub = false,
            showPoint = true,
            suf = suffix,
            onInput = { value ->
                sanitizePriceInput(value, getPriceType(formState, i), getPriceSuffix(getPriceType(formState, i))).also {
                    // The lambda returns the sanitized text, because also hands back its receiver
                    // after the value is stored.
                    setPrice(formState, i, it)
                }
            },
            onChange = { value ->
                changePriceInput(formState, i, value)
            },
            onConfirm = { value ->
                changePriceInput(formState, i, value)
                if (readPriceTypeIndex(openIndex) == i) {
                    // Reset only if slot i is still the open one, so a late confirm from this
                    // keyboard cannot close a slot opened after it.
                    writePriceTypeIndex(openIndex, 0)
                }
            },
            onClose = { value ->
                changePriceInput(formState, i, value)
                if (readPriceTypeIndex(openIndex) == i) {
                    // Same guard as onConfirm; the value is also stored on close, so dismissing
                    // the keyboard keeps what was typed.
                    writePriceTypeIndex(openIndex, 0)
                }
            }
        )
    )
}

/**
 * The cost page may send either a map that holds costList or the list itself; the elvis operator
 * falls back to the whole payload when the key is missing or null.
 */
internal fun handleCostPayload(state: MutableState<AdjustPriceFormState>, payload: Any?) {
    val map = payload.asMap()
    writeFormState(state, readFormState(state).copy(costList = (map?.get("costList") ?: payload).asListValue()))
}

/**
 * Same shape rule as the cost payload, reading the saleList key instead.
 */
internal fun handleSalePayload(state: MutableState<AdjustPriceFormState>, payload: Any?) {
    val map = payload.asMap()
    writeFormState(state, readFormState(state).copy(saleList = (map?.get("saleList") ?: payload).asListValue()))
}

/**
 * Example: a map holding only stock true sets stock and keeps the current ids; a map holding only
 * carIds [3, 5] replaces ids and keeps stock.
 */
internal fun handleCarsPayload(state: MutableState<AdjustPriceFormState>, payload: Any?) {
    val map = payload.asMap()
    // A payload that is not a map is taken as the id list itself
    if (map == null) {
        // A payload that is not a map leaves stock unchanged.
        writeFormState(state, readFormState(state).copy(ids = payload.asListValue()))
        return
    }
    val hasStockFlag = map.containsKey("isStock") || map.containsKey("stock")
    val nextStock = when {
        // isStock wins when both keys are present; asBoolean is given the current stock as its
        // fallback.
        map.containsKey("isStock") -> map["isStock"].asBoolean(readFormState(state).stock)
        map.containsKey("stock") -> map["stock"].asBoolean(readFormState(state).stock)
        else -> readFormState(state).stock
    }
    // Takes the first non-null value among ids, carIds and list; when all three are missing, the
    // current ids are kept.
    val nextIds = map["ids"] ?: map["carIds"] ?: map["list"]
    val normalizedIds = nextIds?.asListValue() ?: readFormState(state).ids
    writeFormState(
        state,
        readFormState(state).copy(
            stock = if (hasStockFlag) nextStock else readFormState(state).stock,
            ids = normalizedIds
        )
    )
}

/**
 * Closes any open price input first, then needs a positive bookId from the loaded book or from
 * bookService; without one a failure toast is shown and nothing navigates.
 */
private fun openCost(
    routeState: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    openIndex: MutableState<Int>,
    bookState: MutableState<Book?>,
    formState: MutableState<AdjustPriceFormState>,
    scope: CoroutineScope,
    pressedLong: MutableLongState,
    tag: String,
    scroll: ScrollState,
    label: MutableState<String>,
    listener: State<(String, Map<String, Any?>) -> Unit>
) {
    closePriceInput(controller, manager, openIndex)
    // bookState is still null until the LaunchedEffect finishes, so the service is asked directly
    // in that case.
    val currentBook = bookState.value ?: bookService.getBook()
    val bookId = currentBook?.bookId ?: bookService.getBookId()
    if (bookId <= 0L) {
        Uni.showFailToast("账本信息获取失败")
        return
    }
    // mode is edit when costs already exist, so the child page receives the current list in
    // request form; resultField equals the event arg, so the prepared return slot and the child's
    // event share one name.
    navigatePressedChild(
        scope = scope,
        transitionRequestId = pressedLong,
        id = tag,
        scrollState = scroll,
        formState = formState,
        navigationPressedKey = label,
        latestOnNavigate = listener,
        pressedKey = "adjust_price_cost",
        route = "pages/book/car/cost/cost",
        args = mapOf(
            "mode" to if (readFormState(formState).costList.isNotEmpty()) "edit" else "add",
            "title" to "记一笔成本",
            "bookId" to bookId,
            "bookRole" to currentBook?.bookRole.orEmpty(),
            "managerRole" to (currentBook?.managerRole == true),
            "bookDetails" to false,
            "overviewAuth" to true,
            "costList" to readFormState(formState).costList.map { item -> item.toRequestValue() },
            "event" to "adjust-price.cost",
            "adjustPriceEvent" to "adjust-price.cost",
            "fromAdjustPrice" to true,
            "isBook" to routeState.isBook
        ),
        resultField = "adjust-price.cost"
    )
}

/**
 * Works like openCost without the book check; it sends the current saleList in request form and
 * registers adjust-price.sale.
 */
private fun openSale(
    routeState: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    openIndex: MutableState<Int>,
    formState: MutableState<AdjustPriceFormState>,
    scope: CoroutineScope,
    pressedLong: MutableLongState,
    tag: String,
    scroll: ScrollState,
    label: MutableState<String>,
    listener: State<(String, Map<String, Any?>) -> Unit>
) {
    closePriceInput(controller, manager, openIndex)
    navigatePressedChild(
        scope = scope,
        transitionRequestId = pressedLong,
        id = tag,
        scrollState = scroll,
        formState = formState,
        navigationPressedKey = label,
        latestOnNavigate = listener,
        pressedKey = "adjust_price_sale",
        route = "pages/book/car/sale/sale",
        args = mapOf(
            "mode" to if (readFormState(formState).saleList.isNotEmpty()) "edit" else "add",
            "title" to "记一笔收入",
            "saleList" to readFormState(formState).saleList.map { item -> item.toRequestValue() },
            "event" to "adjust-price.sale",
            "adjustPriceEvent" to "adjust-price.sale",
            "fromAdjustPrice" to true,
            "isBook" to routeState.isBook
        ),
        resultField = "adjust-price.sale"
    )
}

/**
 * Book mode always sends storeId 0. Shop mode takes the loaded shop's storeId, passed through
 * orZero with the route storeId, and does not navigate when the result is not positive.
 */
private fun openCars(
    routeState: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    openIndex: MutableState<Int>,
    shopState: MutableState<Shop?>,
    formState: MutableState<AdjustPriceFormState>,
    scope: CoroutineScope,
    pressedLong: MutableLongState,
    tag: String,
    scroll: ScrollState,
    label: MutableState<String>,
    listener: State<(String, Map<String, Any?>) -> Unit>
) {
    closePriceInput(controller, manager, openIndex)
    val storeId = if (routeState.isBook) 0L else shopState.value?.storeId?.toLong().orZero(routeState.storeId)
    if (!routeState.isBook && storeId <= 0L) {
        Uni.showFailToast("店铺信息获取失败")
        return
    }
    // runCatching only covers work done before the coroutine is launched, such as building args
    // and saving the snapshot. Errors inside the launched block are rethrown there and never reach
    // this onFailure.
    runCatching {
        navigatePressedChild(
            scope = scope,
            transitionRequestId = pressedLong,
            id = tag,
            scrollState = scroll,
            formState = formState,
            navigationPressedKey = label,
            latestOnNavigate = listener,
            pressedKey = "adjust_price_cars",
            route = "pages/book/adjust_price/cars/cars",
            args = mapOf(
                "isBook" to routeState.isBook,
                "isStock" to readFormState(formState).stock,
                "ids" to readFormState(formState).ids.toAdjustPriceRouteIds(),
                "event" to "adjust-price.cars",
                "storeId" to storeId
            )
        )
    }.onFailure { throwable ->
        logger.error("[AdjustPricePage] open cars page failed", throwable.message.orEmpty())
        // Shown after the error is logged with the throwable's message, or an empty string when it
        // has none.
        Uni.showFailToast("打开页面失败")
    }
}


// Small click and input callbacks of the price adjustment page, each forwarding a fixed
// price slot to a shared helper.
private fun selectPriceType1(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 1)
}

private fun selectPriceUnit1(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 1)
}

private fun openPriceInputFirst1(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    costPriceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        costPriceIndexState,
        adjustPriceFormState,
        1
    )
}

/**
 * openPriceInputFirst and openPriceInputSecond do the same thing for a slot; one is wired to
 * onInput and the other to onInputFocus.
 */
private fun openPriceInputSecond1(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    costPriceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        costPriceIndexState,
        adjustPriceFormState,
        1
    )
}

/**
 * Wired to onInputBlur; blur does nothing here, since the keyboard's confirm and close callbacks
 * already store the value.
 */
private fun emptyActionAfter1() {
}

private fun changePriceValue1(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 1, input)
}

private fun selectPriceType7(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 7)
}

private fun selectPriceUnit7(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 7)
}

private fun openPriceInputFirst7(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        7
    )
}

private fun openPriceInputSecond7(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        7
    )
}

private fun emptyActionAfter7() {
}

private fun changePriceValue7(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 7, input)
}

/**
 * Slot 3 backs the shop staff row, which is shown in both book and shop mode.
 */
private fun selectPriceType3(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 3)
}

private fun selectPriceUnit3(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 3)
}

private fun openPriceInputFirst3(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        3
    )
}

private fun openPriceInputSecond3(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        3
    )
}

private fun emptyActionAfter3() {
}

private fun changePriceValue3(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 3, input)
}

/**
 * Slots 2, 5 and 6 back rows shown only in book mode.
 */
private fun selectPriceType2(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 2)
}

private fun selectPriceUnit2(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 2)
}

private fun openPriceInputFirst2(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        2
    )
}

private fun openPriceInputSecond2(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        2
    )
}

private fun emptyActionAfter2() {
}

private fun changePriceValue2(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 2, input)
}

private fun selectPriceType5(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 5)
}

private fun selectPriceUnit5(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 5)
}

private fun openPriceInputFirst5(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        5
    )
}

private fun openPriceInputSecond5(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        5
    )
}

private fun emptyActionAfter5() {
}

private fun changePriceValue5(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 5, input)
}

private fun selectPriceType6(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 6)
}

private fun selectPriceUnit6(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 6)
}

private fun openPriceInputFirst6(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        6
    )
}

private fun openPriceInputSecond6(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        6
    )
}

private fun emptyActionAfter6() {
}

private fun changePriceValue6(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 6, input)
}

/**
 * These forwarders for slots 1, 7 and 3 call the same shared helpers with the same slot numbers as
 * the plain forwarders above.
 */
private fun selectPriceType1Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 1)
}

private fun selectPriceUnit1Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 1)
}

private fun openPriceInputFirst1Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    costPriceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        costPriceIndexState,
        adjustPriceFormState,
        1
    )
}

private fun openPriceInputSecond1Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    costPriceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        costPriceIndexState,
        adjustPriceFormState,
        1
    )
}

private fun emptyActionAfter1Repeat() {
}

private fun changePriceValue1Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 1, input)
}

private fun selectPriceType7Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 7)
}

private fun selectPriceUnit7Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 7)
}

private fun openPriceInputFirst7Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        7
    )
}

private fun openPriceInputSecond7Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        7
    )
}

private fun emptyActionAfter7Repeat() {
}

private fun changePriceValue7Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 7, input)
}

private fun selectPriceType3Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 3)
}

private fun selectPriceUnit3Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 3)
}

private fun openPriceInputFirst3Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        3
    )
}

private fun openPriceInputSecond3Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        3
    )
}

private fun emptyActionAfter3Repeat() {
}

private fun changePriceValue3Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 3, input)
}

/**
 * The shop price row calls this slot 4 set, which exists only in the Repeat form.
 */
private fun selectPriceType4Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 4)
}

private fun selectPriceUnit4Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 4)
}

private fun openPriceInputFirst4Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        4
    )
}

private fun openPriceInputSecond4Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        4
    )
}

private fun emptyActionAfter4Repeat() {
}

/** 固定底部主按钮条。 */
@Composable
internal fun AdjustPriceBottomBar(
    canSave: Boolean,
    safeAreaBottom: Dp,
    saving: Boolean,
    modifier: Modifier = Modifier,
    onSave: () -> Unit,
) {
    // Example: with no safe area, bottomInset is 20dp and btnHeight 10dp, so the row is 74dp tall
    // with 6dp top and 10dp bottom padding. With a 34dp safe area, the row is 88dp tall with 34dp
    // bottom padding.
    val bottomInset = if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    val btnHeight = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val displayService = getDisplayService()
    Column(
        modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp + bottomInset)
                .padding(
                    start = 15.dp,
                    end = 15.dp,
                    top = 6.dp,
                    bottom = btnHeight
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 42dp pill is centred in the padded row; canSave only switches it between red and
            // grey, and only saving disables the click.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(if (canSave) R.color.color_C40000 else R.color.color_A9A9A9))
                    .clickable(enabled = !saving, onClick = { onSave() }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "确定调价",
                    color = Color.White,
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * A linked map keeps the JSON key order, and each value is converted by toJsonValue, so nested
 * objects and arrays come out in Kotlin form.
 */
internal fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = get(key).toJsonValue()
    }
    return map
}

internal fun JSONArray.toListValue(): List<Any?> {
    // Builds a list in index order with each element converted by toJsonValue.
    return List(length()) { index -> get(index).toJsonValue() }
}

/**
 * Only trimmed text starting with an opening brace is parsed; any other text, or a parse failure,
 * gives null.
 */
internal fun String.toRouteMap(): Map<String, Any?>? = trim().takeIf { it.startsWith("{") }?.let { json ->
    runCatching { JSONObject(json).toMapValue() }.getOrNull()
}

/**
 * Always returns a list: text that does not start with a bracket, or fails to parse, gives an
 * empty one.
 */
internal fun String.toRouteArray(): List<Any?> = trim().takeIf { it.startsWith("[") }?.let { json ->
    runCatching { JSONArray(json).toListValue() }.getOrNull()
}.orEmpty()

/**
 * CostRow items pass through unchanged, items that asMap turns into a map become rows, and
 * mapNotNull drops everything else.
 */
private fun List<Any?>.toCostRows(): List<CostRow> = mapNotNull { item ->
    when (item) {
        is CostRow -> item
        else -> item.asMap()?.toCostRow()
    }
}

/**
 * Example: a map with name Tires and money 500 but no allMoney gives an amount named 500, read
 * from the money key.
 */
private fun Map<String, Any?>.toCostRow(): CostRow {
    val allMoney = get("allMoney").asMap()
    return CostRow(
        name = get("name").asString(),
        allMoney = AmountName(
            name = (allMoney?.get("name")
                ?: allMoney?.get("value")
                ?: get("money")
                ?: get("amount")).asString(),
        ),
    )
}

/**
 * Same filtering rule as toCostRows, for SaleRow items.
 */
private fun List<Any?>.toSaleRows(): List<SaleRow> = mapNotNull { item ->
    when (item) {
        is SaleRow -> item
        else -> item.asMap()?.toSaleRow()
    }
}

/**
 * Unlike cost rows, sale rows keep allMoney.value as a separate value, and the name never falls
 * back to allMoney.value.
 */
private fun Map<String, Any?>.toSaleRow(): SaleRow {
    val allMoney = get("allMoney").asMap()
    return SaleRow(
        name = get("name").asString(),
        allMoney = SaleAmountName(
            name = (allMoney?.get("name") ?: get("money") ?: get("amount")).asString(),
            value = allMoney?.get("value").asString(),
        ),
    )
}

/**
 * Uses the first non-null of code, status and responseCode, converted by asInt.
 */
internal fun Map<String, Any?>.responseCode(): Int =
    (get("code") ?: get("status") ?: get("responseCode")).asInt()

/**
 * Uses the first non-null of msg, message and errMsg; otherwise the fallback passed to asString.
 */
internal fun Map<String, Any?>.responseMessage(fallback: String): String =
    (get("msg") ?: get("message") ?: get("errMsg")).asString(fallback)

/**
 * Type 2 gets 4 and any other type 2; the result is passed as the suffix both to
 * sanitizePriceInput and to the keyboard.
 */
private fun getPriceSuffix(adjustType: Int): Int =
    if (adjustType == 2) 4 else 2

/**
 * Types 0 and 1 put the keyboard in 万元 units; 2, 3 and any other value show percent.
 */
internal fun isYuanType(adjustType: Int): Boolean =
    adjustType == 0 || adjustType == 1

// Swaps paired types: 0 <-> 1 and 2 <-> 3.
private fun switchType(adjustType: Int): Int = when (adjustType) {
    // Values outside 0 to 3 fall back to type 0; for example switchType(3) is 2 and switchType(9)
    // is 0.
    0 -> 1
    1 -> 0
    2 -> 3
    3 -> 2
    else -> 0
}

// Moves a type to its counterpart in the other unit group: 0 <-> 2 and 1 <-> 3.
private fun switchUnit(adjustType: Int): Int = when (adjustType) {
    // Example: switchUnit(1) is 3, which leaves the yuan group; unknown values fall back to 0.
    0 -> 2
    1 -> 3
    2 -> 0
    3 -> 1
    else -> 0
}

/**
 * Reads the latest callback held by rememberUpdatedState at the moment of the call.
 */
private fun State<() -> Unit>.currentBackAction(): () -> Unit {
    return value
}

/**
 * Same as currentBackAction, for a navigate callback that takes a nullable args map.
 */
private fun State<(String, Map<String, Any?>?) -> Unit>.currentNavigateAction(): (String, Map<String, Any?>?) -> Unit {
    return value
}

/**
 * Small setters over the page's state holders, each replacing the whole value in one write.
 */
private fun MutableState<Book?>.updateBook(book: Book?) {
    value = book
}

private fun MutableState<Shop?>.updateShop(shop: Shop?) {
    value = shop
}

private fun MutableState<AdjustPriceFormState>.updateForm(form: AdjustPriceFormState) {
    value = form
}

private fun MutableState<String>.updateRemarks(remarks: String) {
    value = remarks
}

private fun MutableLongState.updateTimes(times: Long) {
    longValue = times
}
